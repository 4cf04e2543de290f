/*
 * Links a person, a team and a team role under a teammate ID, and carries all four across an
 * Android Parcel. The three object fields are written as nested parcelables, then read back in the
 * same order using each type's own class loader. Identity rests on the teammate ID alone: equals
 * and hashCode ignore the person, team and role.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BCTeammate is a POJO for teammates.
 */
public class BCTeammate implements Parcelable {

    public static final Parcelable.Creator<BCTeammate> CREATOR = new Parcelable.Creator<BCTeammate>() {

        @Override
        public BCTeammate createFromParcel(Parcel source) {
            return createTeammate(source);
        }

        @Override
        public BCTeammate[] newArray(int size) {
            return newTeammateArray(size);
        }

        public BCTeammate createTeammate(Parcel source) {
            return new BCTeammate(source);
        }

        public BCTeammate[] newTeammateArray(int size) {
            return new BCTeammate[size];
        }

    };

    private BCPerson person;
    private BCTeam team;
    private BCTeamRole teamRole;
    private String id;

    /**
     * Teammates with the same ID, or both with a null ID, are equal even if they point at
     * different people, teams or roles.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        BCTeammate other = (BCTeammate) o;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    public BCPerson getPerson() {
        return person;
    }

    public BCTeam getTeam() {
        return team;
    }

    public BCTeamRole getTeamRole() {
        return teamRole;
    }

    public String getTeammateID() {
        return id;
    }

    /**
     * Only the ID is hashed, matching equals; a null ID hashes to 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    public void setPerson(final BCPerson person) {
        this.person = person;
    }

    public void setTeam(final BCTeam team) {
        this.team = team;
    }

    public void setTeamRole(final BCTeamRole teamRole) {
        this.teamRole = teamRole;
    }

    public void setTeammateID(final String id) {
        this.id = id;
    }

    /** Parcelable Methods */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is person, team, role, then ID. writeParcelable records a null marker,
        // so any of the three object fields may be null and comes back null.
        dest.writeParcelable(person, flags);
        dest.writeParcelable(team, flags);
        dest.writeParcelable(teamRole, flags);
        dest.writeString(id);
    }

    private BCTeammate(Parcel source) {
        // Each read passes the class loader of the expected type so Parcel can load that class.
        // The reads must follow the write order, or values land in fields of the wrong type.
        person = source.readParcelable(BCPerson.class.getClassLoader());
        team = source.readParcelable(BCTeam.class.getClassLoader());
        teamRole = source.readParcelable(BCTeamRole.class.getClassLoader());
        id = source.readString();
    }

}
