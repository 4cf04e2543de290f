package com.cymevo.models;

/**
 * A collapsible panel of the general info page; description is HTML.
 */
public class PropertyItem {
    private String title;
    private String description;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
