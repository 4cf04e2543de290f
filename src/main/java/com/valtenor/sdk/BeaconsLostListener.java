/*
 * Told the serial numbers of beacons that are no longer seen.
 */
package com.valtenor.sdk;

import java.util.List;

interface BeaconsLostListener {
    void onBeaconsLost(List<String> serialNumbers);
}
