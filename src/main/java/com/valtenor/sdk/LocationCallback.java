/*
 * Hands each new Location to a single callback method.
 */
package com.valtenor.sdk;

import android.location.Location;

interface LocationCallback {
    void onLocationUpdate(Location location);
}
