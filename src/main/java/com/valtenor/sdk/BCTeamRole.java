/*
 * Represents a team role identified by an integer ID, with an optional name and display name, and
 * makes it parcelable. Three static factories build roles that carry only an ID. Because equals
 * and hashCode look only at the ID, such a bare role matches a fully named role with the same ID.
 * Parcel order is ID, name, display name, and the private constructor reads it back in that order.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BCTeamRole is a POJO for team roles. 
 */
public class BCTeamRole implements Parcelable {

    public static final Parcelable.Creator<BCTeamRole> CREATOR = new Parcelable.Creator<BCTeamRole>() {

        @Override
        public BCTeamRole createFromParcel(Parcel source) {
            return createTeamRole(source);
        }

        @Override
        public BCTeamRole[] newArray(int size) {
            return newTeamRoleArray(size);
        }

        public BCTeamRole createTeamRole(Parcel source) {
            return new BCTeamRole(source);
        }

        public BCTeamRole[] newTeamRoleArray(int size) {
            return new BCTeamRole[size];
        }

    };

    /**
     * Returns a new role with ID 2 and no name or display name set; it is equal to any other role
     * whose ID is 2.
     */
    public static BCTeamRole getTeamRoleForContributor() {
        final BCTeamRole role = new BCTeamRole();
        role.setTeamRoleID(2);
        return role;
    }

    public static BCTeamRole getTeamRoleForOwner() {
        final BCTeamRole role = new BCTeamRole();
        role.setTeamRoleID(1);
        return role;
    }

    public static BCTeamRole getTeamRoleForWatcher() {
        final BCTeamRole role = new BCTeamRole();
        role.setTeamRoleID(3);
        return role;
    }

    private int id;
    private String name, displayName;

    public BCTeamRole() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        BCTeamRole other = (BCTeamRole) o;
        if (id != other.id)
            return false;
        return true;
    }

    /**
     * Prefers the display name and falls back to the name when StringUtils.isBlank reports the
     * display name as blank; the fallback may itself be null.
     */
    public String getDescription() {
        if (!StringUtils.isBlank(displayName))
            return displayName;
        else
            return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public int getTeamRoleID() {
        return id;
    }

    /**
     * With ID 2 the result is 31 * 1 + 2 = 33; names never affect it.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setTeamRoleID(final int id) {
        this.id = id;
    }

    /** Parcelable Methods */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int-string-string order written here must match the reads in the private
        // constructor.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(displayName);
    }

    private BCTeamRole(Parcel source) {
        id = source.readInt();
        name = source.readString();
        displayName = source.readString();
    }

}
