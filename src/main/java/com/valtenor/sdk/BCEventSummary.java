/*
 * Holds one monitored trigger's persisted counters: identifier, name, first and last trigger
 * times, and a trigger count that starts at 0 rather than null.
 */
package com.valtenor.sdk;

import java.util.Date;

class BCEventSummary {
    private String mEventIdentifier;
    private String mEventName;
    private Date mFirstTriggeredAt;
    private Date mLastTriggeredAt;
    /**
     * Boxed, so setTriggeredCount can store null even though the constructor starts it at 0.
     */
    private Integer mTriggeredCount;

    public BCEventSummary() {
        super();
        mTriggeredCount = 0;
    }

    public String getEventIdentifier() {
        return mEventIdentifier;
    }

    public void setEventIdentifier(String eventIdentifier) {
        this.mEventIdentifier = eventIdentifier;
    }

    public Integer getTriggeredCount() {
        return mTriggeredCount;
    }

    public void setTriggeredCount(Integer triggeredCount) {
        mTriggeredCount = triggeredCount;
    }

    public String getEventName() {
        return mEventName;
    }

    public void setEventName(String eventName) {
        mEventName = eventName;
    }

    public Date getFirstTriggeredAt() {
        return mFirstTriggeredAt;
    }

    public void setFirstTriggeredAt(Date firstTriggeredAt) {
        mFirstTriggeredAt = firstTriggeredAt;
    }

    public Date getLastTriggeredAt() {
        return mLastTriggeredAt;
    }

    public void setLastTriggeredAt(Date lastTriggeredAt) {
        mLastTriggeredAt = lastTriggeredAt;
    }

    /**
     * Field-by-field copy; the Date objects are shared with the original, not cloned, so mutating
     * one through a getter changes both.
     */
    public BCEventSummary copy() {
        BCEventSummary summary = new BCEventSummary();
        summary.setEventIdentifier(this.getEventIdentifier());
        summary.setEventName(this.getEventName());
        summary.setFirstTriggeredAt(this.getFirstTriggeredAt());
        summary.setLastTriggeredAt(this.getLastTriggeredAt());
        summary.setTriggeredCount(this.getTriggeredCount());
        return summary;
    }
}
