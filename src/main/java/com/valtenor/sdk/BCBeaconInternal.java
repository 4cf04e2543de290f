/*
 * A package-private beacon that adds setters and the SDK's bookkeeping to BCBeacon: cache id and
 * time; creation, modification and sync dates; map point, network access, mode, calibrated power,
 * feature mask and uptime. copyApiPropertiesFromBeacon merges a fresh API copy into this instance,
 * so the same object keeps its ranging values while its API fields change. The fields are volatile
 * like the parent's. A merge sets many fields one by one, so a reader on another thread may see it
 * half applied.
 */
package com.valtenor.sdk;

import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

/**
 * The SDK's full beacon: API properties, cache bookkeeping and ranging values.
 */
class BCBeaconInternal extends BCBeacon {
    /**
     * None of these bookkeeping fields are reset by copyApiPropertiesFromBeacon except the map
     * point, network access, mode, power, feature mask and the created and modified dates.
     */
    private volatile String cacheIdentifier;
    private volatile Date cachedAt;
    private volatile Date createdAt;
    private volatile Date modifiedAt;
    private volatile Date syncedAt;
    private volatile BCMapPoint mapPoint;
    private volatile BCNetworkAccess networkAccess;
    private volatile BCBeaconMode beaconMode;
    private volatile Integer measuredPowerAt1Meter;
    private volatile Integer featureBitMask;
    private volatile String uptime;

    public static final Parcelable.Creator<BCBeaconInternal> CREATOR = GsonProvider.creator(BCBeaconInternal.class);

    /**
     * Takes over what the API knows about the beacon; ranging values, ad data and cache ids stay.
     */
    public void copyApiPropertiesFromBeacon(BCBeaconInternal beacon) {
        // These identity and configuration fields are copied even when the source value is null,
        // so the API copy can clear them.
        setBeaconID(beacon.getBeaconID());
        setTeamID(beacon.getTeamID());
        setSiteID(beacon.getSiteID());
        setSiteName(beacon.getSiteName());
        setCategories(beacon.getCategories());
        setCustomValues(beacon.getCustomValues());
        setSerialNumber(beacon.getSerialNumber());
        setName(beacon.getName());
        // Address, iBeacon ids and Eddystone data are overwritten only when the source has them; a
        // null in the source keeps this beacon's value.
        if (beacon.getBluetoothAddress() != null) setBluetoothAddress(beacon.getBluetoothAddress());
        if (beacon.getProximityUUIDString() != null) setProximityUUIDString(beacon.getProximityUUIDString());
        if (beacon.getMajor() != null) setMajor(beacon.getMajor());
        if (beacon.getMinor() != null) setMinor(beacon.getMinor());
        if (beacon.getEddystone() != null) setEddystone(beacon.getEddystone());
        setModelNumber(beacon.getModelNumber());
        setFirmwareVersion(beacon.getFirmwareVersion());
        setLatestFirmwareVersion(beacon.getLatestFirmwareVersion());
        setVersion(beacon.getVersion());
        setPendingVersion(beacon.getPendingVersion());
        setBeaconLoudness(beacon.getBeaconLoudness());
        setTargetSpeed(beacon.getTargetSpeed());
        setPrivacyDuration(beacon.getPrivacyDuration());
        setMapPoint(beacon.getMapPoint());
        setNetworkAccess(beacon.getNetworkAccess());
        setBeaconMode(beacon.getBeaconMode());
        setMeasuredPowerAt1Meter(beacon.getMeasuredPowerAt1Meter());
        setFeatureBitMask(beacon.getFeatureBitMask());
        setCreatedAt(beacon.getCreatedAt());
        // The cache identifier, cachedAt, syncedAt, uptime, RSSI, accuracy and proximity are not
        // copied.
        setModifiedAt(beacon.getModifiedAt());
    }

    /** "uuid:major:minor", or null without a proximity UUID. */
    public String getIBeaconKey() {
        return BeaconUtils.buildKey(getProximityUUIDString(), getMajor(), getMinor());
    }

    public boolean isSynced() {
        // Only SYNCED counts, so RESTORED and ACCESS_SYNCED both return false.
        return getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public void setBluetoothAddressUpperCase() {
        if (bluetoothAddress != null) {
            // Locale.US keeps the case mapping independent of the device locale; for example,
            // "aa:bb:cc" becomes "AA:BB:CC". A null address is left as it is.
            bluetoothAddress = bluetoothAddress.toUpperCase(Locale.US);
        }
    }

    public void setEddystone(BCEddystone eddystone) {
        this.eddystone = eddystone;
    }

    public void setRSSI(Integer RSSI) {
        this.RSSI = RSSI;
    }

    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    public void setProximity(BCProximity proximity) {
        this.proximity = proximity;
    }

    public String getCacheIdentifier() {
        return cacheIdentifier;
    }

    public void setCacheIdentifier(String cacheIdentifier) {
        this.cacheIdentifier = cacheIdentifier;
    }

    public void setCachedAt(Date cachedAt) {
        this.cachedAt = cachedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public Date getSyncedAt() {
        return syncedAt;
    }

    public void setSyncedAt(Date syncedAt) {
        this.syncedAt = syncedAt;
    }

    public BCMapPoint getMapPoint() {
        return mapPoint;
    }

    public void setMapPoint(BCMapPoint mapPoint) {
        this.mapPoint = mapPoint;
    }

    public BCNetworkAccess getNetworkAccess() {
        return networkAccess;
    }

    public void setNetworkAccess(BCNetworkAccess networkAccess) {
        this.networkAccess = networkAccess;
    }

    public BCBeaconMode getBeaconMode() {
        return beaconMode;
    }

    public void setBeaconMode(BCBeaconMode beaconMode) {
        this.beaconMode = beaconMode;
    }

    public Integer getMeasuredPowerAt1Meter() {
        return measuredPowerAt1Meter;
    }

    public void setMeasuredPowerAt1Meter(Integer measuredPowerAt1Meter) {
        this.measuredPowerAt1Meter = measuredPowerAt1Meter;
    }

    public Integer getFeatureBitMask() {
        return featureBitMask;
    }

    public void setFeatureBitMask(Integer featureBitMask) {
        this.featureBitMask = featureBitMask;
    }

    /**
     * Uptime is kept as text and has no getter in this class.
     */
    public void setUptime(String uptime) {
        this.uptime = uptime;
    }
}
