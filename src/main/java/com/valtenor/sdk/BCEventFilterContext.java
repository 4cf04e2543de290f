/*
 * Holds the state a trigger's filters share: the beacons still in play, a site lookup by id, the
 * event being built, the trigger state and the trigger's history. Each setter replaces a whole
 * value, so a filter narrows the beacons by setting a new list.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the filters of a trigger see and pass on: the beacons left, their sites, the event being
 * built and the trigger's history. A filter may set the trigger state.
 */
public class BCEventFilterContext {
    private BCEvent event;
    private List<? extends BCBeacon> beaconsToFilter;
    /**
     * Starts as an empty map, so looking up an unknown site id returns null. setSiteForSiteID
     * replaces the whole map, and passing null there makes later lookups throw.
     */
    private Map<String, BCSiteInternal> siteForSiteID = new HashMap<>();
    /**
     * Every new context starts as INCOMPLETE, and only setTriggerState moves it to another state.
     */
    private BCTriggeredEvent.BCTriggerState triggerState = BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE;
    private Date firstTriggeredAt;
    private Date lastTriggeredAt;
    /**
     * Boxed, so a trigger with no history reads as null rather than zero.
     */
    private Integer triggeredCount;

    public BCEvent getEvent() { return event; }

    public void setEvent(BCEvent event) { this.event = event; }

    public List<? extends BCBeacon> getBeaconsToFilter() { return beaconsToFilter; }

    public void setBeaconsToFilter(List<? extends BCBeacon> beaconsToFilter) { this.beaconsToFilter = beaconsToFilter; }

    public BCSiteInternal getSiteForSiteID(String siteID) { return siteForSiteID.get(siteID); }

    public void setSiteForSiteID(Map<String, BCSiteInternal> siteForSiteID) { this.siteForSiteID = siteForSiteID; }

    public BCTriggeredEvent.BCTriggerState getTriggerState() { return triggerState; }

    public void setTriggerState(BCTriggeredEvent.BCTriggerState triggerState) { this.triggerState = triggerState; }

    public Date getFirstTriggeredAt() { return firstTriggeredAt; }

    public void setFirstTriggeredAt(Date firstTriggeredAt) { this.firstTriggeredAt = firstTriggeredAt; }

    public Date getLastTriggeredAt() { return lastTriggeredAt; }

    public void setLastTriggeredAt(Date lastTriggeredAt) { this.lastTriggeredAt = lastTriggeredAt; }

    public Integer getTriggeredCount() { return triggeredCount; }

    public void setTriggeredCount(Integer triggeredCount) { this.triggeredCount = triggeredCount; }
}
