/*
 * A single-method listener that receives a BCTriggeredEvent.
 */
package com.valtenor.sdk;

public interface BCEventManagerCallback {
    void onTriggeredEvent(BCTriggeredEvent triggeredEvent);
}
