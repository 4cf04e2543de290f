/*
 * Carries data about a beacon update: three flags, an identifier and its type, a timestamp, a
 * version number and a list of internal beacons, set through setters and read through getters.
 * Several getters are named differently from the field they return, so pair them by field.
 * isStateUpdateRequested reads needsUpdate, isAppSync reads forceUpdate, getSiteID reads
 * beaconName, getStatusCode reads version and isAccessSync reads removed.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;

class BeaconUpdateInfo {
    private boolean needsUpdate;
    private boolean forceUpdate;
    private boolean removed;

    private String beaconId;
    private String beaconName;

    private BCBeaconUpdates.BCBeaconIdentifierType identifierType;
    private Date lastUpdated;
    private int version;

    private List<BCBeaconInternal> beacons;

    public boolean isStateUpdateRequested() {
        return needsUpdate;
    }

    public boolean isAppSync() {
        return forceUpdate;
    }

    public String getIdentifier() {
        return beaconId;
    }

    public BCBeaconUpdates.BCBeaconIdentifierType getIdentifierType() {
        return identifierType;
    }

    public Date getModifiedSince() {
        return lastUpdated;
    }

    public String getSiteID() {
        return beaconName;
    }

    public int getStatusCode() {
        return version;
    }

    /**
     * Returns the stored list reference itself, so a caller's changes to it are seen by this
     * object.
     */
    public List<BCBeaconInternal> getBeacons() {
        return beacons;
    }

    public boolean isAccessSync() {
        return removed;
    }

    public void setNeedsUpdate(boolean newValue) {
        needsUpdate = newValue;
    }

    public void setForceUpdate(boolean newValue) {
        forceUpdate = newValue;
    }

    public void setRemoved(boolean newValue) {
        removed = newValue;
    }

    public void setBeaconId(String newValue) {
        beaconId = newValue;
    }

    public void setBeaconName(String newValue) {
        beaconName = newValue;
    }

    public void setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType newValue) {
        identifierType = newValue;
    }

    public void setLastUpdated(Date newValue) {
        lastUpdated = newValue;
    }

    public void setVersion(int newValue) { version = newValue; }

    public void setBeacons(List<BCBeaconInternal> newValue) { beacons = newValue; }
}
