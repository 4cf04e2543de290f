package com.cymevo.models.wrappers;

/**
 * The backend's envelope for one object: {"data": {...}}.
 */
public class ObjectDataWrapper<T> {
    private T data;

    public T getData() {
        return data;
    }
}
