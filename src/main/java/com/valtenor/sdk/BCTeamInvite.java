/*
 * Holds a team invite as a team ID and a team name that can travel through an Android Parcel. The
 * Creator rebuilds an invite by reading the two strings in the order writeToParcel wrote them.
 * Equality and hashing use the ID only.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * BCTeamInvite is a POJO for team invites. 
 */
public class BCTeamInvite implements Parcelable {

    /**
     * Parcel calls this to rebuild invites; createFromParcel and newArray only forward to the two
     * helper methods below.
     */
    public static final Parcelable.Creator<BCTeamInvite> CREATOR = new Parcelable.Creator<BCTeamInvite>() {

        @Override
        public BCTeamInvite createFromParcel(Parcel source) {
            return createTeamInvite(source);
        }

        @Override
        public BCTeamInvite[] newArray(int size) {
            return newTeamInviteArray(size);
        }

        public BCTeamInvite createTeamInvite(Parcel source) {
            return new BCTeamInvite(source);
        }

        public BCTeamInvite[] newTeamInviteArray(int size) {
            return new BCTeamInvite[size];
        }

    };

    private String mTeamID;
    private String mTeamName;

    /**
     * Two invites are equal when their team IDs match, including both being null; the name is
     * ignored, so the same ID with different names compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        BCTeamInvite other = (BCTeamInvite) o;
        if (mTeamID == null) {
            if (other.mTeamID != null)
                return false;
        } else if (!mTeamID.equals(other.mTeamID))
            return false;
        return true;
    }

    public String getTeamID() {
        return mTeamID;
    }

    public String getTeamName() {
        return mTeamName;
    }

    /**
     * Hashes only the ID so it agrees with equals; a null ID gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mTeamID == null) ? 0 : mTeamID.hashCode());
        return result;
    }

    public void setTeamID(final String teamID) {
        mTeamID = teamID;
    }

    public void setTeamName(final String teamName) {
        mTeamName = teamName;
    }

    /** Parcelable Methods */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ID is written before the name; the private constructor must read in that same order
        // or the two fields swap.
        dest.writeString(mTeamID);
        dest.writeString(mTeamName);
    }

    /** A new invite; sendTeamInvite sets its team. */
    public BCTeamInvite() {
    }

    private BCTeamInvite(Parcel source) {
        mTeamID = source.readString();
        mTeamName = source.readString();
    }
}
