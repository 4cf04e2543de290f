/*
 * Every method has an empty body, so any event a subclass does not override is silently dropped.
 * Sites arrive as BCSiteInternal, except in onSiteStateChanged, which pairs a BCSite with its
 * BCSiteState.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.util.List;
import java.util.Map;

/**
 * Location, site and visit events. Override the ones you need.
 */
abstract class LocationListener2 {
    public void onLocationUpdate(Location location) {}

    public void onSiteEntered(BCSiteInternal site) {}

    public void onSiteExited(BCSiteInternal site) {}

    public void onSiteStateChanged(BCSite.BCSiteState siteState, BCSite site) {}

    public void onSitesCached(List<BCSiteInternal> sites) {}

    public void onSitesSynced(List<BCSiteInternal> sites) {}

    /**
     * Ranged beacons come grouped in a map from a String key to that key's beacon list, next to
     * the list of ranged sites.
     */
    public void onSitesRanged(List<BCSiteInternal> sites, Map<String, List<BCBeaconInternal>> beaconsBySiteId) {}

    public void onVisitsBegan(List<String> serialNumbers) {}

    public void onVisitsEnded(List<String> serialNumbers) {}
}
