/*
 * Holds an account's id, names and teams, parcels through GsonProvider, and looks up one of its
 * own teams by id with a linear scan.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A ValteNor account and the teams it belongs to.
 */
public class BCPerson implements Parcelable {
    private String id;
    private String userName;
    private String firstName;
    private String lastName;
    private BCTeam[] teams;

    public String getUserName() { return userName; }

    /** The person's team with this id, or null. */
    public BCTeam getCachedTeamWithTeamID(String teamID) {
        // Returns null instead of searching when either the team array or the requested id is
        // null.
        if (teams != null && teamID != null) {
            for (BCTeam team : teams) {
                // equals is called on the argument, so a team whose id is null simply fails to
                // match; when ids repeat, the first match wins.
                if (teamID.equals(team.getTeamID())) {
                    return team;
                }
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    public static final Parcelable.Creator<BCPerson> CREATOR = GsonProvider.creator(BCPerson.class);
}
