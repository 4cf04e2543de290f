package com.cymevo.models.wrappers;

import java.util.ArrayList;
import java.util.List;

/**
 * The backend's envelope for a list: {"data": [...]}.
 */
public class ArrayDataWrapper<T> {
    private List<T> data;

    public List<T> getData() {
        return data == null ? new ArrayList<>() : data;
    }
}
