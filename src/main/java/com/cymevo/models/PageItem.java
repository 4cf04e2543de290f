package com.cymevo.models;

/**
 * One entry of a configured page (home, more, landing): its type and what it shows.
 */
public class PageItem {
    private String type;
    private PropertySettings properties;

    public String getType() {
        return type;
    }

    public PropertySettings getProperties() {
        return properties;
    }
}
