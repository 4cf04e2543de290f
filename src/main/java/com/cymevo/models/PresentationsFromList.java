/*
 * Serializable list of presentation ids plus a starting position, built either from one id
 * (position 0) or from a list of ids.
 */
package com.cymevo.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of presentations to page through on the details screen, opened at position location.
 */
public class PresentationsFromList implements Serializable {
    /**
     * The constructor copies the ids into an ArrayList, so later changes to the caller's list do
     * not show here.
     */
    private final ArrayList<Integer> presentationIds;
    private final int location;

    public PresentationsFromList(Integer presentationId) {
        this(Collections.singletonList(presentationId), 0);
    }

    public PresentationsFromList(List<Integer> presentationIds, int location) {
        this.presentationIds = new ArrayList<>(presentationIds);
        this.location = location;
    }

    public List<Integer> getPresentationIds() {
        return presentationIds;
    }

    public int getLocation() {
        return location;
    }
}
