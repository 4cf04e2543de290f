/*
 * Carries one numbered version of a beacon's settings: its identity, power, privacy duration,
 * loudness, mode and target speed. The class has getters only; setProximityUUIDUpperCase is the
 * one method here that changes a field. It parcels through GsonProvider like the other model
 * classes.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** One version of the settings of a beacon. */
public class BCBeaconVersion implements Parcelable {
    /**
     * Boxed Integer fields stay null when a value is absent, so a missing value is not confused
     * with zero.
     */
    private Integer version;
    private String beaconID;
    private String proximityUUID;
    private Integer major;
    private Integer minor;
    private Integer measuredPowerAt1Meter;
    private Integer privacyDuration;
    private BCBeaconLoudness beaconLoudness;
    private BCBeaconMode beaconMode;
    private BCTargetSpeed targetSpeed;

    public Integer getVersion() { return version; }

    public String getBeaconID() { return beaconID; }

    public String getProximityUUID() { return proximityUUID; }

    public void setProximityUUIDUpperCase() {
        // Rewrites the stored UUID in place. Locale.US keeps the result independent of the device
        // language, and a null UUID is left as it is.
        if (proximityUUID != null) proximityUUID = proximityUUID.toUpperCase(java.util.Locale.US);
    }

    public Integer getMajor() { return major; }

    public Integer getMinor() { return minor; }

    public Integer getMeasuredPowerAt1Meter() { return measuredPowerAt1Meter; }

    public Integer getPrivacyDuration() { return privacyDuration; }

    public BCBeaconLoudness getBeaconLoudness() { return beaconLoudness; }

    public BCBeaconMode getBeaconMode() { return beaconMode; }

    public BCTargetSpeed getTargetSpeed() { return targetSpeed; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    public static final Parcelable.Creator<BCBeaconVersion> CREATOR = GsonProvider.creator(BCBeaconVersion.class);
}
