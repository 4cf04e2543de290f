/*
 * The public beacon model: it extends BCBeaconUpdates with identity fields and the latest ranging
 * values, and nests four enums for sync, proximity, verification and inside/outside state. The
 * fields are volatile, so a single write on one thread, such as a new RSSI, is seen by readers on
 * others. Related fields are not updated together as a unit. This class declares only getters;
 * BCBeaconInternal supplies the setters. Parcel writing and CREATOR are delegated to GsonProvider.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A beacon as the app sees it: its identity from the API and its latest ranging values.
 */
public class BCBeacon extends BCBeaconUpdates implements Parcelable {

    /**
     * getValue returns the explicit number, which matches the ordinal only while the constants
     * stay in this order.
     */
    public enum BCSyncStatus {
        BC_SYNC_STATUS_NOT_SYNCED(0), BC_SYNC_STATUS_RESTORED(1), BC_SYNC_STATUS_SYNCED(2),
        BC_SYNC_STATUS_ACCESS_SYNCED(3), BC_SYNC_STATUS_EXPIRED(4), BC_SYNC_STATUS_UNAUTHORIZED(5);

        private final int value;

        BCSyncStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Ordered from closest to farthest; UNKNOWN has no distance. */
    public enum BCProximity {
        /**
         * Unlike the ordering, UNKNOWN has the value 0, below IMMEDIATE's 1.
         */
        BC_PROXIMITY_UNKNOWN(0), BC_PROXIMITY_IMMEDIATE(1), BC_PROXIMITY_NEAR(2), BC_PROXIMITY_FAR(3);

        private final int value;

        BCProximity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum BCVerificationStatus {
        /**
         * Each constant carries an explicit int value, so reordering the constants does not change
         * getValue.
         */
        BC_VERIFICATION_STATUS_NOT_VERIFIED(0), BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_IBEACON_AD(1),
        BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_SECURE_AD(2), BC_VERIFICATION_STATUS_DETECTED_ATTACK(3);

        private final int value;

        BCVerificationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum BCBeaconState {
        /**
         * Unlike the other three enums, this one carries no int values.
         */
        BC_BEACON_STATE_INSIDE, BC_BEACON_STATE_OUTSIDE, BC_BEACON_STATE_UNKNOWN
    }

    /**
     * Volatile gives visibility of each single read or write across threads, but no atomicity
     * across several fields.
     */
    protected volatile String serialNumber;
    protected volatile String name;
    protected volatile String bluetoothAddress;
    protected volatile BCEddystone eddystone;
    /**
     * Boxed, so it stays null until a value is set.
     */
    protected volatile Integer RSSI;
    /**
     * Both start at their "no reading" values: accuracy -1.0 and proximity UNKNOWN.
     */
    protected volatile Double accuracy = -1.0;
    protected volatile BCProximity proximity = BCProximity.BC_PROXIMITY_UNKNOWN;

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getName() {
        return name;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public BCEddystone getEddystone() {
        return eddystone;
    }

    public Integer getRSSI() {
        return RSSI;
    }

    /** Estimated distance in meters, -1 while unknown. */
    public Double getAccuracy() {
        return accuracy;
    }

    public BCProximity getProximity() {
        return proximity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    public static final Parcelable.Creator<BCBeacon> CREATOR = GsonProvider.creator(BCBeacon.class);
}
