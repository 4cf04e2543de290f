/*
 * Holds a team's name, owner and beacon count on top of BCTeamApi, and parcels through
 * GsonProvider.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A team: its identity here, its requests and caches in BCTeamApi.
 */
public class BCTeam extends BCTeamApi implements Parcelable {
    private String name;
    /**
     * The owner is a BCPerson whose own teams array holds BCTeam objects, so the serialized form
     * nests teams inside owners.
     */
    private BCPerson owner;
    private int beaconCount;

    public String getName() { return name; }

    public BCPerson getOwner() { return owner; }

    public int getBeaconCount() { return beaconCount; }

    public void setBeaconCount(int beaconCount) { this.beaconCount = beaconCount; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    public static final Parcelable.Creator<BCTeam> CREATOR = GsonProvider.creator(BCTeam.class);
}
