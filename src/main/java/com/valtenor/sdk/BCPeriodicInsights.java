/*
 * Holds one period's start date, visit count and visitor count, and parcels itself by handing the
 * whole object to GsonProvider, whose CREATOR reads it back.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** Visit figures for one period of a BCInsights. */
public class BCPeriodicInsights implements Parcelable {
    private java.util.Date startDate;
    private int numOfVisits;
    private int numOfVisitors;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    public static final Parcelable.Creator<BCPeriodicInsights> CREATOR = GsonProvider.creator(BCPeriodicInsights.class);
}
