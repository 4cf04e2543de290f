package com.cymevo.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a configured entry opens. type is one of "twitter", "dialog", "external", "poster",
 * "program", "is", "oral", "email", "exhibitors", "blocks", "info"; id is a block id for "blocks".
 */
public class PropertySettings implements Serializable {
    private int id;
    private String title;
    private String description;
    private String type;
    private ArrayList<String> filters;
    private String hashtag;
    private String link;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public ArrayList<String> getFilters() {
        return filters == null ? new ArrayList<>() : filters;
    }

    public String getHashtag() {
        return hashtag;
    }

    public String getLink() {
        return link;
    }
}
