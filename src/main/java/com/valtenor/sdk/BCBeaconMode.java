package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the available beacon modes.
 */
public class BCBeaconMode implements Parcelable {

    /**
     * Signed and encrypted content.
     */
    public static final int BC_BEACON_MODE_ID_SECURE = 1;
    /**
     * Standard iBeacon content.
     */
    public static final int BC_BEACON_MODE_ID_IBEACON = 2;
    /**
     * Standard iBeacon content, with signed and encrypted content.
     */
    public static final int BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE = 3;
    /**
     * Custom UID transmitted as a beacon’s namespace.
     */
    public static final int BC_BEACON_MODE_ID_UID = 4;
	/**
	 * URI-based Eddystone URL frame
	 */
	public static final int BC_BEACON_MODE_ID_URL = 5;
	/**
	 * Special eddystone uid frame to sync newly born beacons
	 */
	public static final int BC_BEACON_MODE_ID_NEW_BORN = 6;
    /**
     * Standard iBeacon content, with UID transmitted as a beacon’s namespace
     */
    public static final int BC_BEACON_MODE_ID_IBEACON_PLUS_UID = 7;

    private int id;
    private String name;
    private String displayName;

    /**
     * @return the BeaconMode ID, one of the BC_BEACON_MODE_ID_XXX constants.
     */
    public int getBeaconModeID() {
        return id;
    }

    /**
     * @return The displayName of the mode or the name if not set, for example "Secure".
     */
    public String getDescription() {
        // Falls back to name when displayName is blank by StringUtils.isBlank, and returns null if
        // neither is set.
        if (!StringUtils.isBlank(displayName)) {
            return displayName;
        } else {
            return name;
        }
    }

    /**
     * @return The display name of the mode.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return The name of the mode, for example “Secure”.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the beacon mode
     * @param id The ID of the beacon mode, one of the BC_BEACON_MODE_ID_XXX constants
     */
    public void setBeaconModeID(int id) {
        this.id = id;
    }

    /**
     * Sets the display name.
     * @param name The display name, for example “Secure”.
     */
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    /**
     * Sets the name.
     * @param name The name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Ids 1 through 7 are valid. 0 (the id of a default-constructed BCBeaconMode) and 8 are not. A
     * new BC_BEACON_MODE_ID_ constant needs a case here too.
     */
    static public boolean isValidBeaconModeID(int bcBeaconModeID) {
        boolean isValid = false;
        switch (bcBeaconModeID) {
        case BC_BEACON_MODE_ID_SECURE:
        case BC_BEACON_MODE_ID_IBEACON:
        case BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE:
        case BC_BEACON_MODE_ID_UID:
        case BC_BEACON_MODE_ID_URL:
        case BC_BEACON_MODE_ID_NEW_BORN:
        case BC_BEACON_MODE_ID_IBEACON_PLUS_UID:
            isValid = true;
            break;
        default:
            break;
        }
        return isValid;
    }

	/**
	 * @return a bitmask indicating the set of special kinds of objects contained in the marshaled representation.
	 */
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write order must match the read order in BCBeaconMode(Parcel): id, name, then
		// displayName.
		out.writeInt(id);
		out.writeString(name);
		out.writeString(displayName);
	}

    public static final Parcelable.Creator<BCBeaconMode> CREATOR = new Parcelable.Creator<BCBeaconMode>() {

		@Override
        public BCBeaconMode[] newArray(int size) {
            return new BCBeaconMode[size];
        }

		@Override
		public BCBeaconMode createFromParcel(Parcel source) {
			return readBeaconModeFromParcel(source);

		}

		private BCBeaconMode readBeaconModeFromParcel(Parcel in) {
			return new BCBeaconMode(in);
		}
    };

    /**
     * Default Constructor
     */
    public BCBeaconMode() {
    }

    /**
     * Constructor specifying the id
     *
     * @param id The ID of the beacon mode
     */
    public BCBeaconMode(int id) {
        // The id is stored without checking it against isValidBeaconModeID.
        this.id = id;
    }

    private BCBeaconMode(Parcel in) {
		id = in.readInt();
		name = in.readString();
		displayName = in.readString();
	}
}
