/*
 * A Parcelable data holder for one alert: its ID, team ID, severity, type, message and time of
 * occurrence. The getters and setters only read and write fields. CREATOR rebuilds an alert
 * through the private Parcel constructor, which reads the fields back in the order writeToParcel
 * writes them.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCAlert implements Parcelable {
    /**
     * Backing field for getAlertID and setAlertID.
     */
    private String id;
    private String teamID;
    private BCAlertSeverity alertSeverity;
    private BCAlertType alertType;
    private String message;
    private Date occurredAt;

    /**
     * Android uses this to unmarshal alerts and typed arrays of them from a Parcel.
     */
    public static final Parcelable.Creator<BCAlert> CREATOR = new Parcelable.Creator<BCAlert>() {
        public BCAlert createFromParcel(Parcel in) {return new BCAlert(in);}

        public BCAlert[] newArray(int size) {return new BCAlert[size];}
    };

    public String getAlertID() {
        return id;
    }

    public BCAlertSeverity getAlertSeverity() {
        return alertSeverity;
    }

    public BCAlertType getAlertType() {
        return alertType;
    }

    public String getMessage() {
        return message;
    }

    public Date getOccurredAt() {
        return occurredAt;
    }

    public String getTeamID() {
        return teamID;
    }

    public void setAlertID(String alertID) {
        this.id = alertID;
    }

    public void setAlertSeverity(BCAlertSeverity alertSeverity) {
        this.alertSeverity = alertSeverity;
    }

    public void setAlertType(BCAlertType alertType) {
        this.alertType = alertType;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOccurredAt(Date occurredAt) {
        this.occurredAt = occurredAt;
    }

    public void setTeamID(String teamID) {
        this.teamID = teamID;
    }

    @Override
    public int describeContents() {
        // Zero declares that no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Field order must match the Parcel constructor: id, teamID, severity, type, message, occurredAt. Severity
     * and type are nested Parcelables and are read back with their own class loaders.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.teamID);
        dest.writeParcelable(this.alertSeverity, flags);
        dest.writeParcelable(this.alertType, flags);
        dest.writeString(this.message);
        // The date is written with Java serialization rather than as a long, so the reader casts
        // it back to Date.
        dest.writeSerializable(this.occurredAt);
    }

    /**
     * Private, so alerts come from a Parcel only through CREATOR.
     */
    private BCAlert(Parcel in) {
        this.id = in.readString();
        this.teamID = in.readString();
        this.alertSeverity = in.readParcelable(BCAlertSeverity.class.getClassLoader());
        this.alertType = in.readParcelable(BCAlertType.class.getClassLoader());
        this.message = in.readString();
        this.occurredAt = (Date) in.readSerializable();
    }
}
