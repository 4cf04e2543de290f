package com.valtenor.sdk;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The BCAddress is an address instance.
 */
public class BCAddress implements Parcelable {
    private String id;
    private String streetLine1;
    private String streetLine2;
    private String cityName;
    private String stateAbbrev;
    private String postalCode;
    private String countryName;
    private double latitude;
    private double longitude;
    private boolean useLatLong;

    public static final Parcelable.Creator<BCAddress> CREATOR = new Parcelable.Creator<BCAddress>() {
        public BCAddress createFromParcel(Parcel in) {return new BCAddress(in);}

        public BCAddress[] newArray(int size) {return new BCAddress[size];}
    };

    public BCAddress() { }


    /**
     * Identity is the cloud ID alone, so two addresses with the same ID are equal even when their
     * other fields differ. Two addresses with null IDs are also equal. This must stay consistent
     * with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if(getClass() != obj.getClass())
            return false;

        BCAddress other = (BCAddress) obj;
        if(this.id == null) {
            if(other.id != null) {
                return false;
            }
        } else if(!this.id.equals(other.id)) {
            return false;
        }

        return true;
    }

    /**
     * @return unique ValteNor cloud identifier
     */
    public String getAddressID() {
        return id;
    }

    /**
     * @return the name of the city.
     */
    public String getCityName() {
        return cityName;
    }

    /**
     * @return the name of the country.
     */
    public String getCountryName() {
        return countryName;
    }

    /**
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * @return the location
     */
    public Location getLocation() {
        // Returns null only when either coordinate is NaN. Fields that were never set hold 0.0,
        // which yields a location at 0,0. The "network" provider name is a label on the Location
        // object only.
        Location location = null;
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            location = new Location("network");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }
        return location;
    }

    /**
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * @return the postalCode
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * @return the stateAbbrev
     */
    public String getStateAbbrev() {
        return stateAbbrev;
    }

    /**
     * @return primary line of the address.
     */
    public String getStreetLine1() {
        return streetLine1;
    }

    /**
     * @return secondary line of the address.
     */
    public String getStreetLine2() {
        return streetLine2;
    }

    /**
     * @return whether the latitude and longitude should be used for the address.
     */
    public boolean getUseLatLong() {
        return useLatLong;
    }

    @Override
    public int hashCode() {
        // Hashes only the ID to match equals. A null ID gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * @param addressID unique identifier of the address.
     */
    public void setAddressID(String addressID) {
        this.id = addressID;
    }

    /**
     * @param cityName name of the city.
     */
    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * @param countryName name of the country.
     */
    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * @param latitude of this physical address.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * @param longitude to be used for this physical address.
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * @param postalCode of this address.
     */
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * @param stateAbbrev is the abbreviation of the state/province this
     *                    address is in.
     */
    public void setStateAbbrev(String stateAbbrev) {
        this.stateAbbrev = stateAbbrev;
    }

    /**
     * @param streetLine1 of this address.
     */
    public void setStreetLine1(String streetLine1) {
        this.streetLine1 = streetLine1;
    }

    /**
     * @param streetLine2 of this address.
     */
    public void setStreetLine2(String streetLine2) {
        this.streetLine2 = streetLine2;
    }

    /**
     * @param useLatLong whether the latitude and longitude should be used
     *                   for this address.
     */
    public void setUseLatLong(boolean useLatLong) {
        this.useLatLong = useLatLong;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor exactly: seven strings, two doubles, then one
     * byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.streetLine1);
        dest.writeString(this.streetLine2);
        dest.writeString(this.cityName);
        dest.writeString(this.stateAbbrev);
        dest.writeString(this.postalCode);
        dest.writeString(this.countryName);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        // Parcel has no boolean writer here, so the flag is written as a byte, 1 or 0. Any
        // non-zero value reads back as true.
        dest.writeByte((byte) (useLatLong ? 1 : 0));
    }

    private BCAddress(Parcel in) {
        this.id = in.readString();
        this.streetLine1 = in.readString();
        this.streetLine2 = in.readString();
        this.cityName = in.readString();
        this.stateAbbrev = in.readString();
        this.postalCode = in.readString();
        this.countryName = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.useLatLong = in.readByte() != 0;
    }
}
