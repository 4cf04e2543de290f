/*
 * Extends the public site with team, notes, beacon count, timestamps, sync status, access type,
 * maps, custom values and an in-memory list of cached beacons. copy round-trips the serialized
 * fields through the base class and then gives the copy its own beacon list.
 * copyApiPropertiesFromSite overwrites only the API fields and leaves cachedAt, syncedAt,
 * syncStatus and the cached beacons untouched.
 */
package com.valtenor.sdk;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class BCSiteInternal extends BCSite {
    private String teamID;
    private String notes;
    private int beaconCount;
    private Date cachedAt;
    private Date createdAt;
    private Date modifiedAt;
    private Date syncedAt;
    private BCBeacon.BCSyncStatus syncStatus;
    private BCSiteAccessType siteAccessType;
    private BCMap[] maps;
    /**
     * Starts as an empty array, but copyApiPropertiesFromSite and setCustomValues store whatever
     * they are given.
     */
    private BCCustomValue[] customValues = new BCCustomValue[0];
    /** Beacons of this site in the cache; they point back at the site, so this is not serialized. */
    private transient List<BCBeacon> cachedBeacons = new ArrayList<>();

    /**
     * Redeclared so that unparceling through this class builds a BCSiteInternal with its extra
     * fields.
     */
    public static final Parcelable.Creator<BCSiteInternal> CREATOR = GsonProvider.creator(BCSiteInternal.class);

    @Override
    public BCSiteInternal copy() {
        // super.copy deserializes into getClass(), so the result is a BCSiteInternal and the cast
        // holds; the transient beacon list does not travel in the JSON.
        BCSiteInternal copy = (BCSiteInternal) super.copy();
        // A new list holding the same beacon objects: adding to or removing from the copy's list
        // leaves this site's list alone, but the beacons themselves are shared.
        copy.cachedBeacons = new ArrayList<>(cachedBeacons);
        return copy;
    }

    /** Takes over what the API knows about the site; cache bookkeeping stays. */
    public void copyApiPropertiesFromSite(BCSiteInternal site) {
        // Fields are assigned, not cloned, so afterwards the address, maps and customValues
        // objects are shared with the source site.
        siteID = site.siteID;
        name = site.name;
        address = site.address;
        teamID = site.teamID;
        notes = site.notes;
        beaconCount = site.beaconCount;
        createdAt = site.createdAt;
        modifiedAt = site.modifiedAt;
        siteAccessType = site.siteAccessType;
        maps = site.maps;
        customValues = site.customValues;
    }

    /**
     * A null status returns false.
     */
    public boolean isSyncedOrRestored() {
        return syncStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED || syncStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED;
    }

    public void setSiteID(String siteID) { this.siteID = siteID; }

    public void setName(String name) { this.name = name; }

    public void setAddress(BCAddress address) { this.address = address; }

    public String getTeamID() { return teamID; }

    public void setTeamID(String teamID) { this.teamID = teamID; }

    public String getNotes() { return notes; }

    public void setNotes(String notes) { this.notes = notes; }

    public int getBeaconCount() { return beaconCount; }

    public void setBeaconCount(int beaconCount) { this.beaconCount = beaconCount; }

    public Date getCachedAt() { return cachedAt; }

    public void setCachedAt(Date cachedAt) { this.cachedAt = cachedAt; }

    public Date getCreatedAt() { return createdAt; }

    public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }

    public Date getModifiedAt() { return modifiedAt; }

    public void setModifiedAt(Date modifiedAt) { this.modifiedAt = modifiedAt; }

    public Date getSyncedAt() { return syncedAt; }

    public void setSyncedAt(Date syncedAt) { this.syncedAt = syncedAt; }

    public BCBeacon.BCSyncStatus getSyncStatus() { return syncStatus; }

    public void setSyncStatus(BCBeacon.BCSyncStatus syncStatus) { this.syncStatus = syncStatus; }

    public BCSiteAccessType getSiteAccessType() { return siteAccessType; }

    public void setSiteAccessType(BCSiteAccessType siteAccessType) { this.siteAccessType = siteAccessType; }

    public BCMap[] getMaps() { return maps; }

    public void setMaps(BCMap[] maps) { this.maps = maps; }

    public BCCustomValue[] getCustomValues() { return customValues; }

    public void setCustomValues(BCCustomValue[] customValues) { this.customValues = customValues; }

    /**
     * Returns the live list, so a caller's additions and removals change this site's cache
     * directly.
     */
    public List<BCBeacon> getCachedBeacons() { return cachedBeacons; }
}
