/*
 * Read-only holder of a banner's id, url and externalUrl; no code here sets these fields.
 */
package com.cymevo.models;

public class Banner {
    private int id;
    private String url;
    private String externalUrl;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getExternalUrl() {
        return externalUrl;
    }
}
