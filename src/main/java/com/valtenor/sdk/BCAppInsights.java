/*
 * A BCInsights subclass with its own GsonProvider-based parcel writer and a CREATOR typed to this
 * subclass.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCAppInsights extends BCInsights {
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    public static final Parcelable.Creator<BCAppInsights> CREATOR = GsonProvider.creator(BCAppInsights.class);
}
