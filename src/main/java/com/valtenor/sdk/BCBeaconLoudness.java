/*
 * Holds one power level with its id, name and the RSSI expected one meter from the beacon. Only
 * the level and that RSSI are readable here, and both writeToParcel and CREATOR go through
 * GsonProvider.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** A transmit power level and the RSSI it gives at one meter. */
public class BCBeaconLoudness implements Parcelable {
    private int id;
    private String name;
    private int level;
    private int measuredPowerAt1Meter;

    public int getLevel() { return level; }

    public int getMeasuredPowerAt1Meter() { return measuredPowerAt1Meter; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    /**
     * This creator and writeToParcel above both go through GsonProvider with this class, so the
     * two stay matched.
     */
    public static final Parcelable.Creator<BCBeaconLoudness> CREATOR = GsonProvider.creator(BCBeaconLoudness.class);
}
