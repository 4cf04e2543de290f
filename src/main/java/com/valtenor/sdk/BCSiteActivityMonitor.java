/*
 * Tracks one site, fixed at construction, through a state that starts UNKNOWN and becomes INSIDE
 * or OUTSIDE as enteredSite and exitedSite are called, along with the latest ranged beacon list.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.List;

/** Whether the device is inside one site, and the site's beacons ranged last. */
class BCSiteActivityMonitor {
    private final String siteID;
    private volatile BCSite.BCSiteState siteState = BCSite.BCSiteState.BC_SITE_STATE_UNKNOWN;
    /**
     * setRangedBeacons stores the caller's list itself rather than a copy.
     */
    private volatile List<BCBeaconInternal> rangedBeacons = new ArrayList<>();

    BCSiteActivityMonitor(String siteID) {
        this.siteID = siteID;
    }

    public String getSiteID() { return siteID; }

    public BCSite.BCSiteState getSiteState() { return siteState; }

    public void enteredSite() { siteState = BCSite.BCSiteState.BC_SITE_STATE_INSIDE; }

    public void exitedSite() { siteState = BCSite.BCSiteState.BC_SITE_STATE_OUTSIDE; }

    public void setRangedBeacons(List<BCBeaconInternal> rangedBeacons) { this.rangedBeacons = rangedBeacons; }
}
