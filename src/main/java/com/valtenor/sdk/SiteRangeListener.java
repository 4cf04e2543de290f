/*
 * Receives the beacons ranged for one site.
 */
package com.valtenor.sdk;

import java.util.List;

interface SiteRangeListener {
    void onBeaconsRanged(BCSiteInternal site, List<BCBeaconInternal> beacons);
}
