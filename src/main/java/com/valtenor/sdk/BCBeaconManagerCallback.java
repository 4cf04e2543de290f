/*
 * Gives every beacon-manager event an empty default body, so a subclass overrides only the events
 * it needs. Ranging results arrive in separate calls for each beacon family. The two
 * didDetermineState overloads differ only in whether a site or a beacon is passed.
 */
package com.valtenor.sdk;

import java.net.URL;
import java.util.List;

/**
 * Events of a BCBeaconManager, posted on the main thread. Override the ones you need.
 */
public abstract class BCBeaconManagerCallback {
    public void didRangeBeacons(List<BCBeacon> beacons) {}

    public void didRangeValteNorBeacons(List<BCBeacon> beacons) {}

    /**
     * These three take wildcard lists, so a listener can read the beacons but cannot add to the
     * lists.
     */
    public void didRangeIBeacons(List<? extends BCBeacon> beacons) {}

    public void didRangeEddystoneBeacons(List<? extends BCBeacon> beacons) {}

    public void didRangeNewbornBeacons(List<? extends BCBeacon> beacons) {}

    public void didEnterBeacons(List<BCBeacon> beacons) {}

    public void didExitBeacons(List<BCBeacon> beacons) {}

    public void didEnterSite(BCSite site) {}

    public void didExitSite(BCSite site) {}

    public void didDetermineState(BCSite.BCSiteState state, BCSite site) {}

    public void didDetermineState(BCBeacon.BCBeaconState state, BCBeacon beacon) {}

    public void didDiscoverEddystoneURL(URL url) {}
}
