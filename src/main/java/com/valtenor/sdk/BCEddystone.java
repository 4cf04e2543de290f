/*
 * Holds an Eddystone UID and URL as strings. The namespace is the UID's first 20 characters, and a
 * null or shorter UID gives a null namespace.
 */
package com.valtenor.sdk;

public class BCEddystone {
    private String uid;
    private String URL;

    public String getUid() { return uid; }

    public void setUid(String uid) { this.uid = uid; }

    /** The first 10 bytes of the UID, in hex. */
    public String getNamespaceID() { return uid != null && uid.length() >= 20 ? uid.substring(0, 20) : null; }

    public String getURL() { return URL; }

    public void setURL(String URL) { this.URL = URL; }
}
