package com.valtenor.sdk;

import android.os.Parcelable;

import java.util.Date;
import java.util.Map;

class BCAppInternal extends BCApp {
    /** SDK options the backend sets for this app, merged into the settings on verification. */
    private Map<String, String> remoteOptions;

    public static final Parcelable.Creator<BCAppInternal> CREATOR = GsonProvider.creator(BCAppInternal.class);

    public Map<String, String> getRemoteOptions() { return remoteOptions; }

    public void setTeamID(String teamID) { this.teamID = teamID; }

    public void setVerificationCode(String verificationCode) { this.verificationCode = verificationCode; }

    public void setVerifiedAt(Date verifiedAt) { this.verifiedAt = verifiedAt; }
}
