/*
 * Holds an advertising interval's id, name and length in milliseconds; only the length has a
 * getter, and parceling writes the object through GsonProvider.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** An advertising interval. */
public class BCTargetSpeed implements Parcelable {
    private int id;
    private String name;
    private int milliseconds;

    public int getMilliseconds() { return milliseconds; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    public static final Parcelable.Creator<BCTargetSpeed> CREATOR = GsonProvider.creator(BCTargetSpeed.class);
}
