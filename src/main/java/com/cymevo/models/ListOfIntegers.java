/*
 * Wraps a list of ids; the constructor keeps the given list itself, not a copy.
 */
package com.cymevo.models;

import java.util.List;

public class ListOfIntegers {
    private List<Integer> ids;

    public ListOfIntegers(List<Integer> ids) {
        this.ids = ids;
    }

    public List<Integer> getIds() {
        return ids;
    }
}
