/*
 * A snapshot of sites and beacons. Both are copied into new lists when it is built, so later
 * changes to the caller's set or list do not show up here.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The sites and beacons the device is near. */
public class BCMicroLocation {
    private final List<BCSite> sites;
    private final List<BCBeacon> beacons;

    public BCMicroLocation(Set<BCSite> sites, List<? extends BCBeacon> beacons) {
        this.sites = new ArrayList<>(sites);
        this.beacons = new ArrayList<>(beacons);
    }

    public List<BCSite> getSites() { return sites; }

    public List<BCBeacon> getBeacons() { return beacons; }
}
