/*
 * A single-method listener that is passed the id of a local notification that was shown.
 */
package com.valtenor.sdk;

public interface BCLocalNotificationManagerCallback {
    void onDidNotify(int localNotificationID);
}
