package com.cymevo.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The presentations whose materials the user has bought.
 */
public class OrderedPresentationIds {
    private List<Integer> presentationIds;

    public List<Integer> getPresentationIds() {
        return presentationIds == null ? new ArrayList<>() : presentationIds;
    }
}
