/*
 * Describes a notification rule by its id. The rule sets where, after when, in which categories
 * and at what proximity the notification may fire, plus the title, text, icon, sound and intent to
 * show. Equality and hashing use only the id. So two objects with the same id but different
 * content are equal and take the same place in sets and maps. Every field except the id can be
 * changed.
 */
package com.valtenor.sdk;

import android.content.Intent;
import android.net.Uri;

import java.util.Date;
import java.util.List;

/**
 * A notification shown when the device ranges beacons matching its site, time, categories and
 * proximity. Notifications are the same when their ids are.
 */
public class BCLocalNotification {
    /**
     * Final because equals and hashCode depend on it. If it could change, objects already in
     * hash-based sets or maps could no longer be found.
     */
    private final int id;
    private BCSite fireInSite;
    private Date fireAfter;
    private List<BCCategory> fireInCategories;
    // any proximity unless one is set
    private BCBeacon.BCProximity fireInProximity = BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
    private String alertContentTitle;
    private String alertContentText;
    /**
     * Boxed, so a missing icon stays null rather than becoming resource id zero.
     */
    private Integer alertSmallIcon;
    private Uri alertSound;
    private Intent contentIntent;

    public BCLocalNotification(int id) {
        this.id = id;
    }

    public int getID() { return id; }

    public BCSite getFireInSite() { return fireInSite; }

    public void setFireInSite(BCSite fireInSite) { this.fireInSite = fireInSite; }

    public Date getFireAfter() { return fireAfter; }

    public void setFireAfter(Date fireAfter) { this.fireAfter = fireAfter; }

    public List<BCCategory> getFireInCategories() { return fireInCategories; }

    public void setFireInCategories(List<BCCategory> fireInCategories) { this.fireInCategories = fireInCategories; }

    public BCBeacon.BCProximity getFireInProximity() { return fireInProximity; }

    public void setFireInProximity(BCBeacon.BCProximity fireInProximity) { this.fireInProximity = fireInProximity; }

    public String getAlertContentTitle() { return alertContentTitle; }

    public void setAlertContentTitle(String alertContentTitle) { this.alertContentTitle = alertContentTitle; }

    public String getAlertContentText() { return alertContentText; }

    public void setAlertContentText(String alertContentText) { this.alertContentText = alertContentText; }

    public Integer getAlertSmallIcon() { return alertSmallIcon; }

    public void setAlertSmallIcon(Integer alertSmallIcon) { this.alertSmallIcon = alertSmallIcon; }

    public Uri getAlertSound() { return alertSound; }

    public void setAlertSound(Uri alertSound) { this.alertSound = alertSound; }

    public Intent getContentIntent() { return contentIntent; }

    public void setContentIntent(Intent contentIntent) { this.contentIntent = contentIntent; }

    @Override
    public boolean equals(Object o) {
        // The instanceof check rejects null, so equals(null) returns false. Subclass instances
        // with the same id also compare equal.
        return o instanceof BCLocalNotification && ((BCLocalNotification) o).id == id;
    }

    @Override
    public int hashCode() {
        // Uses the id itself as the hash, which matches equals comparing only ids.
        return id;
    }
}
