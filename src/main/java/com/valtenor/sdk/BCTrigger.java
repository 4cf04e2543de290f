/*
 * Describes a trigger as an event identifier and name, a list of event filters, a validity window
 * and a repeat count. Nothing here evaluates the filters; the class only holds them for callers.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A trigger defines which event should be fired when certain filter criteria are met.
 */
public class BCTrigger {
    private String                  mEventIdentifier;
    private String                  mEventName;
    private Date                    mExpiresAt;
    private List<IBCEventFilter>    mFilters;
    private int                     mRepeatCount;
    private Date                    mValidFrom;

    /**
     * Gives the identifier and the name the same random UUID string. Starts with an empty
     * synchronized filter list, so addFilter and clearFilters work at once.
     */
    public BCTrigger() {
        super();
        mEventName = mEventIdentifier = UUID.randomUUID().toString();
        mFilters = Collections.synchronizedList(new ArrayList<IBCEventFilter>());
    }

    /**
     * Keeps the caller's list itself, not a synchronized wrapper, so changes through either
     * reference affect both. Filters must be non-null for addFilter and clearFilters to work.
     */
    public BCTrigger(final String eventID, final List<IBCEventFilter> filters) {
        super();
        mEventIdentifier = eventID;
        mEventName = eventID;
        mFilters = filters;
    }

    public void addFilter(BCEventFilter filter) {
        mFilters.add(filter);
    }

    public void clearFilters() {
        mFilters.clear();
    }

    /* Setter/Getter */

    public String getEventIdentifier() {
        return mEventIdentifier;
    }

    public String getEventName() {
        return mEventName;
    }

    public Date getExpiresAt() {
        return mExpiresAt;
    }

    /**
     * Returns the live list; when it came from the no-arg constructor, iterating it needs a lock
     * on the list, as Collections.synchronizedList requires.
     */
    public List<IBCEventFilter> getFilters() {
        return mFilters;
    }

    /**
     * Zero unless set; both dates likewise stay null until set.
     */
    public int getRepeatCount() {
        return mRepeatCount;
    }

    public Date getValidFrom() {
        return mValidFrom;
    }

    public void setEventIdentifier(String eventID) {
        mEventIdentifier = eventID;
    }

    public void setEventName(String eventName) {
        mEventName = eventName;
    }

    public void setExpiresAt(Date expiresAt) {
        mExpiresAt = expiresAt;
    }

    public void setFilters(List<IBCEventFilter> filters) {
        mFilters = filters;
    }

    public void setRepeatCount(int repeatCount) {
        mRepeatCount = repeatCount;
    }

    public void setValidFrom(Date validFrom) {
        mValidFrom = validFrom;
    }

}
