package com.cymevo.models;

/**
 * The consent text a conference asks its users to accept.
 */
public class OptIn {
    private String title;
    private String text;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
