/*
 * Records the outcome of a trigger for one event: its state, the micro-location that passed the
 * filters, the first and last trigger times and a trigger count. It is a plain unsynchronized
 * holder, and every field is null until set.
 */
package com.valtenor.sdk;

import java.util.Date;

public class BCTriggeredEvent {

    /**
     * These are the possible triggered event states.
     */
    public enum BCTriggerState {
        /**
         * A new instance has no state at all, because mTriggerState starts as null rather than
         * BC_TRIGGER_STATE_INCOMPLETE.
         */
        BC_TRIGGER_STATE_INCOMPLETE, BC_TRIGGER_STATE_TRIGGERED, BC_TRIGGER_STATE_EXPIRED
    }

    private BCEvent mEvent;
    private BCMicroLocation mFilteredMicroLocation;
    private Date mFirstTriggeredAt;
    private Date mLastTriggeredAt;
    private BCTriggerState mTriggerState;
    /**
     * A boxed Integer, so unlike an int it can be null; unboxing it before it is set throws
     * NullPointerException.
     */
    private Integer mTriggeredCount;

    public BCEvent getEvent() {
        return mEvent;
    }

    public BCMicroLocation getFilteredMicroLocation() {
        return mFilteredMicroLocation;
    }

    public Date getFirstTriggeredAt() {
        return mFirstTriggeredAt;
    }

    public Date getLastTriggeredAt() {
        return mLastTriggeredAt;
    }

    public BCTriggerState getTriggerState() {
        return mTriggerState;
    }

    public Integer getTriggeredCount() {
        return mTriggeredCount;
    }

    public void setEvent(final BCEvent event) {
        mEvent = event;
    }

    public void setFilteredMicroLocation(final BCMicroLocation filteredMicroLocation) {
        mFilteredMicroLocation = filteredMicroLocation;
    }

    public void setFirstTriggeredAt(final Date firstTriggeredAt) {
        mFirstTriggeredAt = firstTriggeredAt;
    }

    public void setLastTriggeredAt(final Date lastTriggeredAt) {
        mLastTriggeredAt = lastTriggeredAt;
    }

    public void setTriggerState(final BCTriggerState triggerState) {
        mTriggerState = triggerState;
    }

    public void setTriggeredCount(final Integer triggeredCount) {
        mTriggeredCount = triggeredCount;
    }

}
