package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

/**
 * Represents a region of beacons unified by their common proximity UUID and major.
 * BCBeaconManager can monitor BCBeaconRegion objects.
 */
public class BCBeaconRegion implements Parcelable{
	private String 		id;                             // Region UUID
	private String		name; 		                    // Region Name
	private String 		regionIdentifier; 			    // Region identifier
	private String 		proximityUUID; 	                // Proximity UUID
	private Integer		major; 		                    // Major (optional)
	/**
	 * Optional like major; no constructor sets it.
	 */
	private Integer		minor;
	private String		teamID;                         // Team GUID
	private boolean 	isAppManaged; 	                // Whether this region was added by the app
	private Date 		cachedAt; 	                    // The last time this region was cached
	private String 		keepAliveProximityUUID; 	    // Keep alive proximity UUID
	private Integer		keepAliveMajor; 		        // Major of keep alive proximity UUID
	private Integer		keepAliveMinor; 		        // Minor of keep alive proximity UUID
	private String		namespaceID;                    // Eddystone namespace ID
	private boolean 	monitorOnly;                    // Whether this region can only be monitored but not ranged for

	/**
	 * Default Constructor
	 */
	public BCBeaconRegion() {
		// Leaves every field null and both flags false.
		super();
	}

	/**
	 * Constructors a unique BCBeaconRegion based on an identifier and a proximity UUID.
	 *
	 * @param proximityUUID The iBeacon proximity UUID
	 * @param identifier	Region identifier
	 */
	public BCBeaconRegion(String proximityUUID, String identifier) {
		this.proximityUUID = proximityUUID;
		this.regionIdentifier = identifier;
		// Locale.US keeps the case mapping independent of the device locale.
		this.setProximityUUIDStringUpperCase();
	}
	/**
	 * Constructors a unique BCBeaconRegion based on an identifier, a proximity UUID and a major.
	 *
	 * @param proximityUUID The iBeacon proximity UUID
	 * @param major			iBeacon major
	 * @param identifier	Region identifier
	 */
	public BCBeaconRegion(String proximityUUID, Integer major, String identifier) {
		this.proximityUUID = proximityUUID;
		this.major = major;
		this.regionIdentifier = identifier;
		this.setProximityUUIDStringUpperCase();
	}


	public Date getCachedAt() {
		return cachedAt;
	}
	public String getId() {
		return id;
	}
	/**
	 * @return the region identifier
	 */
	public String getIdentifier() {
		return regionIdentifier;
	}
	public Integer getKeepAliveMajor() {
		return keepAliveMajor;
	}
	public Integer getKeepAliveMinor() {
		return keepAliveMinor;
	}
	public String getKeepAliveProximityUUID() {
		return keepAliveProximityUUID;
	}
	public Integer getMajor() {
		return major;
	}
	public Integer getMinor() {
		return minor;
	}
	public boolean getMonitorOnly() {
		return monitorOnly;
	}
	public String getName() {
		return name;
	}
	public String getNamespaceID() {
		return namespaceID;
	}
	/**
	 * @return this region's proximity UUID
	 */
	public String getProximityUUIDString() {
		return proximityUUID;
	}
	/**
	 * @return the Team ID of the Team that this region belongs to
	 */
	public String getTeamID() {
		return teamID;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((major == null) ? 0 : major.hashCode());
		result = prime * result + ((minor == null) ? 0 : minor.hashCode());
		// equals ignores case for the UUID and namespace, so both are hashed in upper case and
		// equal regions hash alike whatever case they are stored in. The
		// constructors and parcel reader uppercase the UUID; setProximityUUIDString and
		// setNamespaceID keep the value as given.
		result = prime * result+ ((proximityUUID == null) ? 0 : proximityUUID.toUpperCase(Locale.US).hashCode());
		result = prime * result+ ((namespaceID == null) ? 0 : namespaceID.toUpperCase(Locale.US).hashCode());
		return result;
	}
	/**
	 * @return true if this BCBeaconRegion was added by the app
	 */
	public Boolean isAppManaged() {
		// Boxed from the primitive field, so never null.
		return isAppManaged;
	}
	public void setCachedAt(Date cachedAt) {
		this.cachedAt = cachedAt;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setIdentifier(String identifier) {
		this.regionIdentifier = identifier;
	}
	public void setIsAppManaged(boolean isAppManaged) {
		this.isAppManaged = isAppManaged;
	}
	public void setKeepAliveMajor(Integer keepAliveMajor) {
		this.keepAliveMajor = keepAliveMajor;
	}
	public void setKeepAliveMinor(Integer keepAliveMinor) {
		this.keepAliveMinor = keepAliveMinor;
	}
	public void setKeepAliveProximityUUID(String keepAliveProximityUUID) {
		this.keepAliveProximityUUID = keepAliveProximityUUID;
	}
	public void setKeepAliveProximityUUIDStringUpperCase() {
		if (this.keepAliveProximityUUID != null){
			this.keepAliveProximityUUID = this.keepAliveProximityUUID.toUpperCase(Locale.US);
		}
	}
	public void setMajor(Integer major) {
		this.major = major;
	}
	public void setMinor(Integer minor) {
		this.minor = minor;
	}
	public void setMonitorOnly(boolean monitorOnly) {
		this.monitorOnly = monitorOnly;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNamespaceID(String namespaceID) {
		this.namespaceID = namespaceID;
	}
	public void setProximityUUIDString(String proximityUUID) {
		this.proximityUUID = proximityUUID;
	}
	public void setProximityUUIDStringUpperCase() {
		if (this.proximityUUID != null){
			this.proximityUUID = this.proximityUUID.toUpperCase(Locale.US);
		}
	}
	public void setTeamID(String teamID) {
		this.teamID = teamID;
	}
	
	/**
	 * Secure, URL and newborn modes need no region fields. iBeacon and iBeacon plus secure need a
	 * non-empty UUID, and UID needs a non-empty namespace. iBeacon plus UID needs both. A null
	 * mode or an unknown id gives false.
	 */
	public boolean supportsBeaconMode(BCBeaconMode mode){
		boolean areFieldsFilledIn = false;
		if(mode == null){
			return false;
		}
		switch (mode.getBeaconModeID()) {
		case BCBeaconMode.BC_BEACON_MODE_ID_SECURE:
		{
			areFieldsFilledIn = true;
		}
		break;
		case BCBeaconMode.BC_BEACON_MODE_ID_IBEACON_PLUS_SECURE:
		case BCBeaconMode.BC_BEACON_MODE_ID_IBEACON: {
			areFieldsFilledIn = (getProximityUUIDString() != null && getProximityUUIDString().length() > 0);
		} 
		break;
		case BCBeaconMode.BC_BEACON_MODE_ID_UID:{
			areFieldsFilledIn = (getNamespaceID() != null && getNamespaceID().length() > 0);
		} 
		break;
		case BCBeaconMode.BC_BEACON_MODE_ID_URL:
		case BCBeaconMode.BC_BEACON_MODE_ID_NEW_BORN:{
			areFieldsFilledIn = true;
		} 
		break;
		case BCBeaconMode.BC_BEACON_MODE_ID_IBEACON_PLUS_UID:{
			areFieldsFilledIn = (getProximityUUIDString() != null && getProximityUUIDString().length() > 0 &&
					getNamespaceID() != null && getNamespaceID().length() > 0);
		} 
		break;
		default:
			return false;
		}
		return areFieldsFilledIn;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Identity is major, minor, proximity UUID and namespace. Id, name, identifier, team,
		// cache time and keep-alive fields are not compared, and two nulls count as equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BCBeaconRegion other = (BCBeaconRegion) obj;
		if (major == null) {
			if (other.major != null)
				return false;
		} else if (!major.equals(other.major))
			return false;
		if (minor == null) {
			if (other.minor != null)
				return false;
		} else if (!minor.equals(other.minor))
			return false;
		if (proximityUUID == null) {
			if (other.proximityUUID != null)
				return false;
		} else if (!proximityUUID.equalsIgnoreCase(other.proximityUUID))
			return false;
		if (namespaceID == null) {
			if (other.namespaceID != null)
				return false;
		} else if (!namespaceID.equalsIgnoreCase(other.namespaceID))
			return false;
		return true;
	}

	/**
	 * @return a bitmask indicating the set of special kinds of objects contained in the marshaled representation.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Field order here must match BCBeaconRegion(Parcel). Nullable Integers go through
		// writeValue so null survives the round trip. cachedAt is written as epoch milliseconds or
		// null, and the booleans as 1 or 0.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(regionIdentifier);
		dest.writeString(proximityUUID);
		dest.writeValue(major);
		dest.writeValue(minor);
		dest.writeString(teamID);
		dest.writeValue(this.cachedAt == null ? null : this.cachedAt.getTime());
		dest.writeInt(this.isAppManaged ? 1 : 0);
		dest.writeString(keepAliveProximityUUID);
		dest.writeValue(keepAliveMajor);
		dest.writeValue(keepAliveMinor);
		dest.writeString(namespaceID);
		dest.writeInt(this.monitorOnly ? 1 : 0);
	}
	
	 public static final Parcelable.Creator<BCBeaconRegion> CREATOR = new Parcelable.Creator<BCBeaconRegion>() {
			@Override
			public BCBeaconRegion[] newArray(int size) {
				return new BCBeaconRegion[size];
			}

			@Override
			public BCBeaconRegion createFromParcel(Parcel source) {
				return readBeaconRegionFromParcel(source);
			}

			private BCBeaconRegion readBeaconRegionFromParcel(Parcel in) {
				return new BCBeaconRegion(in);
			}
	 };
	 
	 private BCBeaconRegion(Parcel in) {
			this.id = in.readString();
			this.name = in.readString();
			this.regionIdentifier = in.readString();
			this.proximityUUID = in.readString();
			// A region read back always has an uppercased UUID, even if it was written in
			// lowercase.
			setProximityUUIDStringUpperCase();
			this.major = (Integer)in.readValue(Integer.class.getClassLoader());
			this.minor = (Integer)in.readValue(Integer.class.getClassLoader());
			this.teamID = in.readString();
			Long time = (Long)in.readValue(Long.class.getClassLoader());
			if (time != null){
				this.cachedAt = new Date(time);
			}
			this.isAppManaged = in.readInt() == 1;
			this.keepAliveProximityUUID = in.readString();
			setKeepAliveProximityUUIDStringUpperCase();
			this.keepAliveMajor = (Integer)in.readValue(Integer.class.getClassLoader());
			this.keepAliveMinor = (Integer)in.readValue(Integer.class.getClassLoader());
			this.namespaceID = in.readString();
			// Written as 0 or 1, so this test and the == 1 test for isAppManaged read the same.
			this.monitorOnly = in.readInt() > 0;
	 }

}
