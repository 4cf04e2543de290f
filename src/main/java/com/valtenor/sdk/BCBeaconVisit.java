/*
 * Records one visit to a beacon as a mutable bean. It holds the beacon's identity and firmware,
 * the device and session, and the begin and end times with their RSSI. It also holds the moment
 * and distance of closest approach, the entry and exit of the closest proximity, the location and
 * upload bookkeeping. Stored visits are looked up through the event queue that ServiceRegistry
 * returns. The object parcels through GsonProvider. CProx is kept as an enum but can also be read
 * and written as its number through getCProxID and setCProxID.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

/**
 * One stay near a beacon: when it began and ended, and how close the device came.
 */
public class BCBeaconVisit implements Parcelable {
    /**
     * The key of the visit. The setter takes any value, null included, without checks.
     */
    private String beaconVisitID;
    private String SDKVersion;
    private String firmwareVersion;
    private String proximityUUIDString;
    private String bluetoothAddress;
    /**
     * These numbers and the boxed ones below stay null until set, so an unmeasured value is not
     * read as zero.
     */
    private Integer major;
    private Integer minor;
    private String serialNumber;
    private String siteID;
    private String deviceUUID;
    private String sessionUUID;
    /**
     * beganAt and endedAt bound the visit. endedAt stays null until setEndedAt is called, and
     * nothing here checks that it falls after beganAt.
     */
    private Date beganAt;
    private Integer RSSIWhenVisitBegan;
    private Date endedAt;
    private Integer RSSIWhenVisitEnded;
    /**
     * Boxed, so an unknown battery level stays null.
     */
    private Integer batteryLevel;
    /**
     * Set one at a time by their own setters, or together by setLocation.
     */
    private Double latitude;
    private Double longitude;
    /**
     * deviceWasClosestAt, CDist and RSSIWhenDeviceWasClosest describe a single closest moment.
     * Each has its own setter, so they agree only if callers update all three together.
     */
    private Date deviceWasClosestAt;
    private Double CDist;
    private Integer RSSIWhenDeviceWasClosest;
    /**
     * The CProx entry and exit times and their RSSIs pair up the same way, bounding the time spent
     * in the proximity held by CProx.
     */
    private Date enteredCProxAt;
    private Integer RSSIWhenCProxEntered;
    private Date exitedCProxAt;
    private Integer RSSIWhenCProxExited;
    private BCBeacon.BCProximity CProx;
    private Integer verificationStatusID;
    /**
     * Plain timestamps; nothing in this class compares them or sets them by itself.
     */
    private Date lastRangedAt;
    private Date lastPostedAt;
    /**
     * Primitive booleans default to false, so a visit whose flags were never set reads as not
     * begun or ended in the background.
     */
    private boolean beganInBackground;
    private boolean endedInBackground;
    private String version;
    /**
     * Kept as a raw number; nothing here maps it to BCBeaconMode.
     */
    private Integer beaconModeID;
    /**
     * Also primitive, so a new visit starts out as not currently visiting.
     */
    private boolean currentlyVisiting;

    /** Visits in the local store matching an SQL selection on the BCBeaconVisit table. */
    static List<BCBeaconVisit> getStoredVisitsForSelection(String selection, String[] selectionArgs) {
        // The selection text and its arguments go unchanged to the event queue from
        // ServiceRegistry. This method adds no filtering of its own.
        return ServiceRegistry.getInstance().getEventQueue().findBeaconVisits(selection, selectionArgs);
    }

    public String getBeaconVisitID() { return beaconVisitID; }

    public void setBeaconVisitID(String beaconVisitID) { this.beaconVisitID = beaconVisitID; }

    public String getSDKVersion() { return SDKVersion; }

    public void setSDKVersion(String SDKVersion) { this.SDKVersion = SDKVersion; }

    public String getFirmwareVersion() { return firmwareVersion; }

    public void setFirmwareVersion(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }

    public String getProximityUUIDString() { return proximityUUIDString; }

    public void setProximityUUIDString(String proximityUUIDString) { this.proximityUUIDString = proximityUUIDString; }

    public String getBluetoothAddress() { return bluetoothAddress; }

    public void setBluetoothAddress(String bluetoothAddress) { this.bluetoothAddress = bluetoothAddress; }

    public Integer getMajor() { return major; }

    public void setMajor(Integer major) { this.major = major; }

    public Integer getMinor() { return minor; }

    public void setMinor(Integer minor) { this.minor = minor; }

    public String getSerialNumber() { return serialNumber; }

    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }

    public String getSiteID() { return siteID; }

    public void setSiteID(String siteID) { this.siteID = siteID; }

    public String getDeviceUUID() { return deviceUUID; }

    public void setDeviceUUID(String deviceUUID) { this.deviceUUID = deviceUUID; }

    public String getSessionUUID() { return sessionUUID; }

    public void setSessionUUID(String sessionUUID) { this.sessionUUID = sessionUUID; }

    public Date getBeganAt() { return beganAt; }

    public void setBeganAt(Date beganAt) { this.beganAt = beganAt; }

    public Integer getRSSIWhenVisitBegan() { return RSSIWhenVisitBegan; }

    public void setRSSIWhenVisitBegan(Integer RSSIWhenVisitBegan) { this.RSSIWhenVisitBegan = RSSIWhenVisitBegan; }

    public Date getEndedAt() { return endedAt; }

    public void setEndedAt(Date endedAt) { this.endedAt = endedAt; }

    public Integer getRSSIWhenVisitEnded() { return RSSIWhenVisitEnded; }

    public void setRSSIWhenVisitEnded(Integer RSSIWhenVisitEnded) { this.RSSIWhenVisitEnded = RSSIWhenVisitEnded; }

    public Integer getBatteryLevel() { return batteryLevel; }

    public void setBatteryLevel(Integer batteryLevel) { this.batteryLevel = batteryLevel; }

    public Double getLatitude() { return latitude; }

    public void setLatitude(Double latitude) { this.latitude = latitude; }

    public Double getLongitude() { return longitude; }

    public void setLongitude(Double longitude) { this.longitude = longitude; }

    public Date getDeviceWasClosestAt() { return deviceWasClosestAt; }

    public void setDeviceWasClosestAt(Date deviceWasClosestAt) { this.deviceWasClosestAt = deviceWasClosestAt; }

    public Double getCDist() { return CDist; }

    public void setCDist(Double CDist) { this.CDist = CDist; }

    public Integer getRSSIWhenDeviceWasClosest() { return RSSIWhenDeviceWasClosest; }

    public void setRSSIWhenDeviceWasClosest(Integer RSSIWhenDeviceWasClosest) { this.RSSIWhenDeviceWasClosest = RSSIWhenDeviceWasClosest; }

    public Date getEnteredCProxAt() { return enteredCProxAt; }

    public void setEnteredCProxAt(Date enteredCProxAt) { this.enteredCProxAt = enteredCProxAt; }

    public Integer getRSSIWhenCProxEntered() { return RSSIWhenCProxEntered; }

    public void setRSSIWhenCProxEntered(Integer RSSIWhenCProxEntered) { this.RSSIWhenCProxEntered = RSSIWhenCProxEntered; }

    public Date getExitedCProxAt() { return exitedCProxAt; }

    public void setExitedCProxAt(Date exitedCProxAt) { this.exitedCProxAt = exitedCProxAt; }

    public Integer getRSSIWhenCProxExited() { return RSSIWhenCProxExited; }

    public void setRSSIWhenCProxExited(Integer RSSIWhenCProxExited) { this.RSSIWhenCProxExited = RSSIWhenCProxExited; }

    public BCBeacon.BCProximity getCProx() { return CProx; }

    public void setCProx(BCBeacon.BCProximity CProx) { this.CProx = CProx; }

    public Integer getVerificationStatusID() { return verificationStatusID; }

    public void setVerificationStatusID(Integer verificationStatusID) { this.verificationStatusID = verificationStatusID; }

    public Date getLastRangedAt() { return lastRangedAt; }

    public void setLastRangedAt(Date lastRangedAt) { this.lastRangedAt = lastRangedAt; }

    public Date getLastPostedAt() { return lastPostedAt; }

    public void setLastPostedAt(Date lastPostedAt) { this.lastPostedAt = lastPostedAt; }

    public boolean getBeganInBackground() { return beganInBackground; }

    public void setBeganInBackground(boolean beganInBackground) { this.beganInBackground = beganInBackground; }

    public boolean getEndedInBackground() { return endedInBackground; }

    public void setEndedInBackground(boolean endedInBackground) { this.endedInBackground = endedInBackground; }

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    public Integer getBeaconModeID() { return beaconModeID; }

    public void setBeaconModeID(Integer beaconModeID) { this.beaconModeID = beaconModeID; }

    /** The closest proximity as its stored number. */
    public Integer getCProxID() { return CProx == null ? null : CProx.getValue(); }

    public void setCProxID(int value) {
        // Goes through every BCProximity constant and keeps the one whose getValue equals the
        // argument. If none matches, CProx keeps its old value instead of becoming null. If
        // several constants shared a value, the last in declaration order would win.
        for (BCBeacon.BCProximity proximity : BCBeacon.BCProximity.values()) {
            if (proximity.getValue() == value) CProx = proximity;
        }
    }

    public void setLocation(Location location) {
        // A null location changes nothing, so earlier coordinates stay. Otherwise latitude and
        // longitude are both taken from the same fix.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    public boolean isCurrentlyVisiting() { return currentlyVisiting; }

    public void setIsCurrentlyVisiting(boolean currentlyVisiting) { this.currentlyVisiting = currentlyVisiting; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    /**
     * This creator and writeToParcel above both use GsonProvider with this class, so they must
     * name the same class.
     */
    public static final Parcelable.Creator<BCBeaconVisit> CREATOR = GsonProvider.creator(BCBeaconVisit.class);
}
