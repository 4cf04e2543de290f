/*
 * Names a firmware version with its OTA file hash and feature bitmask. The fields have no
 * accessors here; in this class only GsonProvider's parcel path reads or fills them.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** A firmware release of a beacon model. */
public class BCFirmware implements Parcelable {
    private String version;
    private String otaFileHash;
    private Integer featureBitmask;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    public static final Parcelable.Creator<BCFirmware> CREATOR = GsonProvider.creator(BCFirmware.class);
}
