package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place with beacons, such as a venue.
 */
public class BCSite implements Parcelable {

    public enum BCSiteState {
        BC_SITE_STATE_INSIDE, BC_SITE_STATE_OUTSIDE, BC_SITE_STATE_UNKNOWN
    }

    protected String siteID;
    protected String name;
    protected BCAddress address;

    public String getSiteID() { return siteID; }

    public String getName() { return name; }

    public BCAddress getAddress() { return address; }

    /** The address's location, null without an address. */
    public Location getLocation() {
        return address != null ? address.getLocation() : null;
    }

    /** A copy through the site's JSON, of the same class. */
    public BCSite copy() {
        return GsonProvider.getGson().fromJson(GsonProvider.getGson().toJson(this), getClass());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    public static final Parcelable.Creator<BCSite> CREATOR = GsonProvider.creator(BCSite.class);
}
