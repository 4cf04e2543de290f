/*
 * Holds a site access type's numeric id and name with no accessors, and parcels through
 * GsonProvider; BCSiteInternal keeps one of these per site.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCSiteAccessType implements Parcelable {
    private int id;
    private String name;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    public static final Parcelable.Creator<BCSiteAccessType> CREATOR = GsonProvider.creator(BCSiteAccessType.class);
}
