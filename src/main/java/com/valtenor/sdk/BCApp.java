/*
 * A Parcelable app record holding an id, name, team id, verification code and verification time.
 * copyApiPropertiesFromApp takes the id, name and team id from an internal record and leaves this
 * one's verification code and time untouched. wasVerifiedWithinTimeInterval tests how old
 * verifiedAt is.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The app an app token stands for.
 */
public class BCApp implements Parcelable {
    protected String id;
    protected String name;
    protected String teamID;
    protected String verificationCode;
    protected Date verifiedAt;

    public String getAppID() { return id; }

    public String getName() { return name; }

    public String getVerificationCode() { return verificationCode; }

    /** True when the app was verified less than intervalMillis ago. */
    public boolean wasVerifiedWithinTimeInterval(long intervalMillis) {
        // A null verifiedAt counts as not verified. For example, a verification 10 minutes ago
        // checked against a one-hour interval gives true.
        return verifiedAt != null && System.currentTimeMillis() - verifiedAt.getTime() < intervalMillis;
    }

    public void copyApiPropertiesFromApp(BCAppInternal app) {
        id = app.id;
        name = app.name;
        teamID = app.teamID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonProvider.writeToParcel(this, dest);
    }

    public static final Parcelable.Creator<BCApp> CREATOR = GsonProvider.creator(BCApp.class);
}
