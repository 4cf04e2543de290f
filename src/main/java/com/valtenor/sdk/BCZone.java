/*
 * Tracks one zone's presence state, its entry, re-entry, exit and last-ranging times, a running
 * entry count and the site it belongs to. Every BCZone method locks the instance, so an increment
 * or a read done on another thread is not lost or torn. A new zone starts in BC_ZONE_STATE_UNKNOWN
 * with a count of zero, and callers move it between states and stamp the times.
 */
package com.valtenor.sdk;

import java.util.Date;

public class BCZone {
    static private final String TAG = BCZone.class.getSimpleName();

    /**
     * Runs under the instance lock because unboxing, decrementing and reboxing the Integer is a
     * read-modify-write. The count is not clamped, so more decreases than increases take it below
     * zero, e.g. 0 becomes -1.
     */
    public synchronized void decreaseEntryCount() {
        --entryCount;
    }

    public enum BCZoneState {
        /**
         * Each state pairs a numeric value with a display name; getValue yields 0, 1 or 2 in
         * declaration order.
         */
        BC_ZONE_STATE_UNKNOWN(0, "BCZoneStateUnknown"),   // <- Initial State
        BC_ZONE_STATE_INSIDE(1, "BCZoneStateInside"),
        BC_ZONE_STATE_OUTSIDE(2, "BCZoneStateOutside");

        private int mValue;
        private String mName;

        private BCZoneState(int value, String name) {
            mValue = value;
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public int getValue() {
            return mValue;
        }
    }

    private String zoneId;

    // the status var
    private BCZoneState zoneState;

    // entered/exited data
    private Date enteredZoneAt; // retains entry data
    private Date reenteredZoneAt; // retains last re-entry date
    private Date exitedZoneAt; // retains last exit date
    private Date lastRangedBeaconsInZoneAt; // monitors the last point in time there were range beacons associated to self
    private Integer entryCount; // basically, entered - exited

    // unique sublabelling for this 'zone' if muliple locations occur
    private boolean bPrefixLocationEventIdWithSiteName;

    private BCSite zoneSite;

    // //////////////////////////////////////// APIS ///////////////////////////////////////////////////////////////////////////////////
    public BCZone () {
        zoneState = BCZoneState.BC_ZONE_STATE_UNKNOWN;
        entryCount = 0; // <- inc on entry, dec on exit
    }

    /**
     * Locked for the same read-modify-write reason as decreaseEntryCount; two increments from zero
     * always leave 2.
     */
    public synchronized void increaseEntryCount() {
        ++entryCount;
    }

    public synchronized Date getEnteredZoneAt() {
        return enteredZoneAt;
    }

    public synchronized Integer getEntryCount() {
        return entryCount;
    }

    public synchronized Date getExitedZoneAt() {
        return exitedZoneAt;
    }

    public synchronized  String getIdentifier() {
        return zoneId;
    }

    /**
     * Example: after only setEnteredZoneAt(t1) it returns t1. Once setReenteredZoneAt(t2) is
     * called it returns t2, until the re-entry date is set back to null.
     */
    public synchronized Date getLastEnteredZoneAt() {
        // returns the re-entry date, else the entry date: may be null
        return ( reenteredZoneAt == null ? enteredZoneAt : reenteredZoneAt );
    }

    public synchronized Date getLastRangedBeaconsInZoneAt() {
        return lastRangedBeaconsInZoneAt;
    }

    public synchronized boolean getPrefixLocationEventIdWithSiteName() {return bPrefixLocationEventIdWithSiteName;}

    public synchronized Date getReenteredZoneAt() {
        return reenteredZoneAt;
    }

    public synchronized BCSite getZoneSite() { return zoneSite; }

    public synchronized BCZoneState getZoneState() {
        return zoneState;
    }

    public synchronized void setEnteredZoneAt(Date _enteredZoneAt) {
        enteredZoneAt = _enteredZoneAt;
    }

    public synchronized void setExitedZoneAt(Date _exitedZoneAt) {
        exitedZoneAt = _exitedZoneAt;
    }

    public synchronized void setLastRangedBeaconsInZoneAt(Date _lastRangedBeaconsInZoneAt) {
        lastRangedBeaconsInZoneAt = _lastRangedBeaconsInZoneAt;
    }

    public synchronized void setPrefixLocationEventIdWithSiteName(boolean _bPrefixLocationEventIdWithSiteName) {
        bPrefixLocationEventIdWithSiteName = _bPrefixLocationEventIdWithSiteName;
    }

    public synchronized void setReenteredZoneAt(Date _reenteredZoneAt) {
        reenteredZoneAt = _reenteredZoneAt;
    }

    public synchronized void setZoneId(String zoneName) {
        zoneId = zoneName;
    }

    public synchronized void setZoneSite(BCSite site) {
        // Stores whatever site.copy() returns, not the argument itself; a null site throws
        // NullPointerException and leaves the old site in place.
        zoneSite = site.copy();
    }

    public synchronized void setZoneState(BCZoneState state) {
        zoneState = state;
    }

}
