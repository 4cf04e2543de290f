/*
 * Carries one event as a mutable bean. It holds the event's ids, the device and session, and the
 * site, beacon and category with their names. It also holds the begin and end times, signal and
 * map position, three free-form values and upload bookkeeping. Stored events are fetched through
 * the event queue from ServiceRegistry, and the object parcels through GsonProvider.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

/**
 * Something that happened near beacons, logged by the app or raised by a trigger, and uploaded.
 */
public class BCEvent implements Parcelable {
    /**
     * eventID and eventIdentifier are separate fields with their own setters; nothing here derives
     * one from the other.
     */
    private String eventID;
    private String eventIdentifier;
    private String eventName;
    private String customDeviceIdentifier;
    private String deviceUUID;
    private String sessionUUID;
    /**
     * The ids and names of the site, beacon and category are stored side by side with no link.
     * Changing an id does not update its name.
     */
    private String siteID;
    private String siteName;
    private String beaconID;
    private String beaconName;
    private String categoryID;
    private String categoryName;
    private Date beganAt;
    /**
     * Stays null until setEndedAt is called, and nothing checks it against beganAt.
     */
    private Date endedAt;
    /**
     * Boxed, so an RSSI or accuracy that was never recorded reads as null rather than zero.
     */
    private Integer RSSI;
    private Double accuracy;
    /**
     * mapID, mapX and mapY together place the event on one map, but each is set on its own.
     */
    private String mapID;
    private Double mapX;
    private Double mapY;
    /**
     * Boxed Booleans, unlike the primitive flags in BCBeaconVisit, so these can be null as well as
     * true or false.
     */
    private Boolean beganInBackground;
    private Boolean endedInBackground;
    /**
     * Three general string slots with no fixed meaning in this class.
     */
    private String value1;
    private String value2;
    private String value3;
    /**
     * A plain timestamp that nothing in this class updates by itself.
     */
    private Date lastPostedAt;

    /** Events in the local store matching an SQL selection on the BCEvent table. */
    static List<BCEvent> getStoredEventsForSelection(String selection, String[] selectionArgs) {
        // The selection and its arguments go unchanged to the event queue from ServiceRegistry,
        // with no extra filtering here.
        return ServiceRegistry.getInstance().getEventQueue().findEvents(selection, selectionArgs);
    }

    public String getEventID() { return eventID; }

    public void setEventID(String eventID) { this.eventID = eventID; }

    public String getEventIdentifier() { return eventIdentifier; }

    public void setEventIdentifier(String eventIdentifier) { this.eventIdentifier = eventIdentifier; }

    public String getEventName() { return eventName; }

    public void setEventName(String eventName) { this.eventName = eventName; }

    public String getCustomDeviceIdentifier() { return customDeviceIdentifier; }

    public void setCustomDeviceIdentifier(String customDeviceIdentifier) { this.customDeviceIdentifier = customDeviceIdentifier; }

    public String getDeviceUUID() { return deviceUUID; }

    public void setDeviceUUID(String deviceUUID) { this.deviceUUID = deviceUUID; }

    public String getSessionUUID() { return sessionUUID; }

    public void setSessionUUID(String sessionUUID) { this.sessionUUID = sessionUUID; }

    public String getSiteID() { return siteID; }

    public void setSiteID(String siteID) { this.siteID = siteID; }

    public String getSiteName() { return siteName; }

    public void setSiteName(String siteName) { this.siteName = siteName; }

    public String getBeaconID() { return beaconID; }

    public void setBeaconID(String beaconID) { this.beaconID = beaconID; }

    public String getBeaconName() { return beaconName; }

    public void setBeaconName(String beaconName) { this.beaconName = beaconName; }

    public String getCategoryID() { return categoryID; }

    public void setCategoryID(String categoryID) { this.categoryID = categoryID; }

    public String getCategoryName() { return categoryName; }

    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }

    public Date getBeganAt() { return beganAt; }

    public void setBeganAt(Date beganAt) { this.beganAt = beganAt; }

    public Date getEndedAt() { return endedAt; }

    public void setEndedAt(Date endedAt) { this.endedAt = endedAt; }

    public Integer getRSSI() { return RSSI; }

    public void setRSSI(Integer RSSI) { this.RSSI = RSSI; }

    public Double getAccuracy() { return accuracy; }

    public void setAccuracy(Double accuracy) { this.accuracy = accuracy; }

    public String getMapID() { return mapID; }

    public void setMapID(String mapID) { this.mapID = mapID; }

    public Double getMapX() { return mapX; }

    public void setMapX(Double mapX) { this.mapX = mapX; }

    public Double getMapY() { return mapY; }

    public void setMapY(Double mapY) { this.mapY = mapY; }

    public Boolean getBeganInBackground() { return beganInBackground; }

    public void setBeganInBackground(Boolean beganInBackground) { this.beganInBackground = beganInBackground; }

    public Boolean getEndedInBackground() { return endedInBackground; }

    public void setEndedInBackground(Boolean endedInBackground) { this.endedInBackground = endedInBackground; }

    public String getValue1() { return value1; }

    public void setValue1(String value1) { this.value1 = value1; }

    public String getValue2() { return value2; }

    public void setValue2(String value2) { this.value2 = value2; }

    public String getValue3() { return value3; }

    public void setValue3(String value3) { this.value3 = value3; }

    public Date getLastPostedAt() { return lastPostedAt; }

    public void setLastPostedAt(Date lastPostedAt) { this.lastPostedAt = lastPostedAt; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    /**
     * This creator and writeToParcel both use GsonProvider with this class, so they stay paired.
     */
    public static final Parcelable.Creator<BCEvent> CREATOR = GsonProvider.creator(BCEvent.class);
}
