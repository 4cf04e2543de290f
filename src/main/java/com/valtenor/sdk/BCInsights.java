/*
 * A Parcelable container for visitor statistics over a period. It holds visit and visitor counts,
 * total and average visit durations, and an array of per-period breakdowns. writeToParcel and the
 * private Parcel constructor must keep the same field order, because the parcel carries no field
 * names. CREATOR is how Android rebuilds an instance from a parcel. getPeriodAsInt maps a period
 * to a multiplier.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BCInsights implements Parcelable {
    private Date endDate;
    private BCInsightsPeriod period;
    private long duration;
    private int totalNumOfVisits;
    private int totalNumOfVisitors;
    private int totalNumOfNewVisitors;
    private int totalNumOfReturningVisitors;
    private double totalDurationOfVisits;
    private double averageDurationOfVisits;
    /**
     * May be null; writeTypedArray and createTypedArray carry a null array across as null.
     */
    private BCPeriodicInsights[] insights;

    public BCInsights() {
        super();
    }

    /**
     * Returns 1 for DAY, 24 for WEEK and 720 for MONTH; YEAR and null fall through to the starting
     * value 1.
     */
    public static long getPeriodAsInt(BCInsights.BCInsightsPeriod period) {
        long result = 1;
        if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY) {
            result = 1;
        } else if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_WEEK) {
            result = 24;
        } else if (period == BCInsightsPeriod.BC_INSIGHTS_PERIOD_MONTH) {
            result = 720;
        }

        return result;
    }

    public double getAverageDurationOfVisits() {
        return averageDurationOfVisits;
    }

    public void setAverageDurationOfVisits(double averageDurationOfVisits) {
        this.averageDurationOfVisits = averageDurationOfVisits;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BCInsights.BCInsightsPeriod getPeriod() {
        return period;
    }

    public void setPeriod(BCInsights.BCInsightsPeriod period) {
        this.period = period;
    }

    public BCPeriodicInsights[] getPeriodicInsights() {
        return insights;
    }

    public void setPeriodicInsights(BCPeriodicInsights[] insights) {
        this.insights = insights;
    }

    public double getTotalDurationOfVisits() {
        return totalDurationOfVisits;
    }

    public void setTotalDurationOfVisits(double totalDurationOfVisits) {
        this.totalDurationOfVisits = totalDurationOfVisits;
    }

    public int getTotalNumOfNewVisitors() {
        return totalNumOfNewVisitors;
    }

    public void setTotalNumOfNewVisitors(int totalNumOfNewVisitors) {
        this.totalNumOfNewVisitors = totalNumOfNewVisitors;
    }

    public int getTotalNumOfReturningVisitors() {
        return totalNumOfReturningVisitors;
    }

    public void setTotalNumOfReturningVisitors(int totalNumOfReturningVisitors) {
        this.totalNumOfReturningVisitors = totalNumOfReturningVisitors;
    }

    public int getTotalNumOfVisitors() {
        return totalNumOfVisitors;
    }

    public void setTotalNumOfVisitors(int totalNumOfVisitors) {
        this.totalNumOfVisitors = totalNumOfVisitors;
    }

    public int getTotalNumOfVisits() {
        return totalNumOfVisits;
    }

    public void setTotalNumOfVisits(int totalNumOfVisits) {
        this.totalNumOfVisits = totalNumOfVisits;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // written as a nullable value so the parcel constructor's readValue can restore it
        parcel.writeValue(endDate == null ? null : endDate.getTime());
        // Written with writeSerializable and read back with readSerializable; a null period comes
        // back as null.
        parcel.writeSerializable(period);
        parcel.writeLong(duration);
        parcel.writeInt(totalNumOfVisits);
        parcel.writeInt(totalNumOfVisitors);
        parcel.writeInt(totalNumOfNewVisitors);
        parcel.writeInt(totalNumOfReturningVisitors);
        parcel.writeDouble(totalDurationOfVisits);
        parcel.writeDouble(averageDurationOfVisits);
        // flags are passed on to each BCPeriodicInsights element's own writeToParcel.
        parcel.writeTypedArray(insights, flags);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    private BCInsights(Parcel in) {
        // Mirrors the nullable writeValue above: a null Long leaves endDate null instead of the
        // epoch.
        Long tsLong = (Long) in.readValue(Long.class.getClassLoader());
        if (tsLong != null) {
            endDate = new Date(tsLong);
        }

        period = (BCInsights.BCInsightsPeriod) in.readSerializable();
        duration = in.readLong();
        totalNumOfVisits = in.readInt();
        totalNumOfVisitors = in.readInt();
        totalNumOfNewVisitors = in.readInt();
        totalNumOfReturningVisitors = in.readInt();
        totalDurationOfVisits = in.readDouble();
        averageDurationOfVisits = in.readDouble();
        // Must stay the last read because it is the last write; a new field has to take the same
        // position on both sides.
        insights = in.createTypedArray(BCPeriodicInsights.CREATOR);
    }

    /**
     * parseParcel and newTypedArray are plain helpers that the two interface methods forward to.
     */
    public static final Parcelable.Creator<BCInsights> CREATOR = new Parcelable.Creator<BCInsights>() {
        public BCInsights parseParcel(Parcel in) {
            return new BCInsights(in);
        }

        @Override
        public BCInsights createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        @Override
        public BCInsights[] newArray(int size) {
            return newTypedArray(size);
        }

        public BCInsights[] newTypedArray(int size) {
            return new BCInsights[size];
        }
    };

    /**
     * getOrder returns the int given to each constant (0 to 3), which is separate from ordinal();
     * getDisplayName returns the label.
     */
    public enum BCInsightsPeriod {
        BC_INSIGHTS_PERIOD_DAY("Day", 0),
        BC_INSIGHTS_PERIOD_WEEK("Week", 1),
        BC_INSIGHTS_PERIOD_MONTH("Month", 2),
        BC_INSIGHTS_PERIOD_YEAR("Year", 3);

        private String mDisplayName;
        private int mValue;

        BCInsightsPeriod(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getOrder() {
            return mValue;
        }
    }
}
