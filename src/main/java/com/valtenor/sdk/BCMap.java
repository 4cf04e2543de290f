package com.valtenor.sdk;

/** A floor plan of a site; stored as JSON with the site. */
public class BCMap {
    private String mapID;
    private String name;
}
