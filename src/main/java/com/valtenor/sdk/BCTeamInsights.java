/*
 * Only narrows BCInsights to its own type, so parceling and CREATOR give back a BCTeamInsights.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class BCTeamInsights extends BCInsights {
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    public static final Parcelable.Creator<BCTeamInsights> CREATOR = GsonProvider.creator(BCTeamInsights.class);
}
