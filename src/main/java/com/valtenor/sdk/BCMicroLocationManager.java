package com.valtenor.sdk;

/**
 * Micro-location updates. Nothing in the SDK starts them yet, so stopping has nothing to end.
 */
class BCMicroLocationManager {
    private static final BCMicroLocationManager INSTANCE = new BCMicroLocationManager();

    static BCMicroLocationManager getInstance() {
        return INSTANCE;
    }

    /** Stops the updates for the callback, or for every callback when it is null. */
    void stopUpdatingMicroLocation(Object callback) {
    }
}
