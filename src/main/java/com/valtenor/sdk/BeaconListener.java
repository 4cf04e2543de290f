/*
 * Receives events for discovery, caching, syncing, ranging (split by beacon kind), stopping and
 * beacon region cache changes. Because it is an abstract class with empty bodies rather than an
 * interface, events a subclass does not override are ignored.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * Events of the beacon cache and its ranger. Override the ones you need.
 */
abstract class BeaconListener {
    public void onDidDiscoverBeacon(BCBeaconInternal beacon) {}

    public void onDidCacheBeacons(List<BCBeaconInternal> beacons) {}

    public void onDidSyncBeacons(List<BCBeaconInternal> beacons) {}

    /**
     * BeaconScanner calls this on every ranging tick while it runs, passing the beacons that are
     * still within the timeout.
     */
    public void onDidRangeBeacons(List<? extends BCBeacon> beacons) {}

    public void onDidRangeOwnedBeacons(List<? extends BCBeacon> beacons) {}

    public void onDidRangeValteNorBeacons(List<? extends BCBeacon> beacons) {}

    public void onDidRangeNewBornBeacons(List<? extends BCBeacon> beacons) {}

    public void onDidRangeIBeacons(List<? extends BCBeacon> beacons) {}

    public void onDidRangeEddystoneBeacons(List<? extends BCBeacon> beacons) {}

    public void onDidStopDiscovering() {}

    public void onDidChangeBeaconRegionCache() {}
}
