package com.valtenor.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The following class is responsible for processing a single BCTrigger. The filters contained in the trigger
 * will be evaluated and a trigger will be fired if the filters match the filtered list of beacons.
 *
 * The processor is also responsible for maintaining state about the trigger.
 *
 */
class EventTriggerProcessor {

    private BCTrigger trigger;

    private BCEventFilterContext filterContext;

    private WeakReference<BCEventManagerCallback> callbackReference;

    //capture meta data about event
    private BCEventSummary eventSummary;

    public EventTriggerProcessor() {
        eventSummary = new BCEventSummary();
    }

    //--------------------//
    // region Getter/Setter
    //--------------------//
    // region Getter/Setter

    private boolean isInBackground() {
        // Defaults to true when no scanner is available.
        boolean isCallbackInBackGround = true;
        final AbstractBeaconScanner bleScanner = ValteNorSDKService.getBLEScanner();
        if (bleScanner != null) {
            isCallbackInBackGround = bleScanner.isInBackground();
        }
        return isCallbackInBackGround;
    }

    /**
     * Sets the event trigger for this processor.
     *
     * @param trigger trigger to evaluate
     */
    public void setTrigger(final BCTrigger trigger) {
        this.trigger = trigger;
    }

    /**
     * Gets the callback reference to the event manager callback
     * @return weak reference to the callback
     */
    public WeakReference<BCEventManagerCallback> getCallbackReference() {
        return this.callbackReference;
    }

    /**
     * Creates a filter context to be used by the filters.
     *
     * @param beaconsInRange beacons to filter
     * @param sites sites of the beacons
     * @return new filter context
     */
    private BCEventFilterContext createFilterContext(final List<? extends BCBeacon> beaconsInRange, final List<BCSiteInternal> sites) {

        final BCEventFilterContext filterContext = new BCEventFilterContext();

        //build BCEvent information
        filterContext.setEvent(new BCEvent());
        // A fresh ID for each new context. A context resumed from an incomplete state keeps its
        // earlier event ID.
        filterContext.getEvent().setEventID(UUID.randomUUID().toString());
        filterContext.getEvent().setEventIdentifier(trigger.getEventIdentifier());
        filterContext.getEvent().setEventName(trigger.getEventName());

        //propagate event summary info
        filterContext.setFirstTriggeredAt(eventSummary.getFirstTriggeredAt());
        filterContext.setLastTriggeredAt(eventSummary.getLastTriggeredAt());
        filterContext.setTriggeredCount(eventSummary.getTriggeredCount());

        //add specified beacons
        filterContext.setBeaconsToFilter(beaconsInRange);

        //add Site information segmented by SiteID
        Map<String, BCSiteInternal> sitesInRange = new HashMap<>();
        // If two sites share an ID, the later one in the list wins.
        for (final BCSiteInternal siteInternal : sites) {
            sitesInRange.put(siteInternal.getSiteID(), siteInternal);
        }

        filterContext.setSiteForSiteID(sitesInRange);

        return filterContext;
    }

    /**
     * Gets the event summary for this processor.
     * @return event summary
     */
    public BCEventSummary getEventSummary() {
        return eventSummary;
    }

    /**
     * Sets the event summary for this processor.
     * @param eventSummary event summary
     */
    public void setEventSummary(final BCEventSummary eventSummary) {
        this.eventSummary = eventSummary;
    }

    /**
     * Set a call back for callback if filters are triggered.
     * @param callback callback to hold weakly
     */
    public void setCallback(final BCEventManagerCallback callback) {
        this.callbackReference = new WeakReference<>(callback);
    }

    //endregion

    //-----------------//
    // region Behaviour
    //-----------------//
    // region Behaviour

    /**
     * Processes a single trigger.
     *
     * @return the resulting triggered event with its trigger state
     */
    public BCTriggeredEvent evaluateTrigger(final List<? extends BCBeacon> beaconsInRange, final List<BCSiteInternal> sites) {

        BCTriggeredEvent triggeredEvent = new BCTriggeredEvent();

        // check if the trigger has been fired the max # of times
        if ( eventSummary.getTriggeredCount() > trigger.getRepeatCount() ) {
            triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED);
            return triggeredEvent;
        }

        // check if the trigger has expired based on date
        if (trigger.getExpiresAt() != null && trigger.getExpiresAt().getTime() < System.currentTimeMillis() ) {
            triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED);
            return triggeredEvent;
        }

        //trigger is not valid yet
        if (trigger.getValidFrom() != null && trigger.getValidFrom().getTime() > System.currentTimeMillis()) {
            triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);
            return triggeredEvent;
        }

        // check if it should continue based on previous state.
        if (filterContext != null && BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE == filterContext.getTriggerState()) {
            // state is incomplete, need to continue to next filter
            // add beacons to filter context
            filterContext.setBeaconsToFilter(beaconsInRange);

            Map<String, BCSiteInternal> sitesInRange = new HashMap<>();
            for (final BCSiteInternal siteInternal : sites) {
                sitesInRange.put(siteInternal.getSiteID(), siteInternal);
            }
            filterContext.setSiteForSiteID(sitesInRange);
        } else {
            // not yet in a state to continue, need to create it
            this.filterContext = createFilterContext(beaconsInRange, sites);
        }

        //run each filter over the remaining beacons
        for (final IBCEventFilter filter : trigger.getFilters()) {
            //when no beacons remain, only filters that apply anyway are run
            if (filterContext.getBeaconsToFilter() == null || filterContext.getBeaconsToFilter().size() == 0) {
                // An empty list stands in for a null one, so filters that opt in still get a
                // non-null list. Filters that don't opt in are skipped.
                if ( (filter instanceof BCEventFilter)
                        && ((BCEventFilter) filter).shouldApplyFilterWhenNoBeaconsRemaining()) {
                    filterContext.setBeaconsToFilter(new ArrayList<>());
                }
                else {
                    continue;
                }
            }
            //filter beacons for filter content
            List<? extends BCBeacon> availableBeaconsForFilter = filter.filterBeaconsForEvent(filterContext);

            //update the filter context
            filterContext.setBeaconsToFilter(availableBeaconsForFilter);
        }

        //an incomplete state with beacons remaining counts as triggered
        if (BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE == filterContext.getTriggerState()
                && (filterContext.getBeaconsToFilter() != null && filterContext.getBeaconsToFilter().size() > 0 )) {
            filterContext.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED);
        }

        // Copied before the check below. A non-triggered state is then overwritten with INCOMPLETE
        // in the returned event only; the context keeps its own state.
        triggeredEvent.setTriggerState(filterContext.getTriggerState());

        if (BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED == filterContext.getTriggerState()) {
            //update eventSummary metadata
            eventSummary.setLastTriggeredAt(new Date());

            // First-trigger time is set once and never moved afterwards.
            if (eventSummary.getFirstTriggeredAt() == null) {
                eventSummary.setFirstTriggeredAt(eventSummary.getLastTriggeredAt());
            }
            // This count feeds the repeatCount expiry check at the top of the next evaluation.
            eventSummary.setTriggeredCount(eventSummary.getTriggeredCount() + 1);

            //build callback object
            triggeredEvent.setFirstTriggeredAt(eventSummary.getFirstTriggeredAt());
            triggeredEvent.setLastTriggeredAt(eventSummary.getLastTriggeredAt());
            triggeredEvent.setTriggeredCount(eventSummary.getTriggeredCount());
            triggeredEvent.setFilteredMicroLocation(buildMicroLocation(filterContext));
            triggeredEvent.setEvent(filterContext.getEvent());

            // Uses the same context whose remaining beacons built the micro location. Only fields
            // the filters left blank are filled.
            fillEventDetails(triggeredEvent.getEvent(), this.filterContext);
        } else {
            triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);
        }

        return triggeredEvent;
    }

    /**
     * Build the event information to be fired from the current FilterContext
     *
     * @param event event to fill in
     * @param filterContext context holding the filtered beacons
     */
    private void fillEventDetails(final BCEvent event, final BCEventFilterContext filterContext) {
        if ( event != null && filterContext != null
                && filterContext.getBeaconsToFilter() != null
                && filterContext.getBeaconsToFilter().size() != 0  )
        {
            // The first remaining beacon supplies defaults. The cast needs filters to return
            // BCBeaconInternal instances.
            BCBeaconInternal beacon = (BCBeaconInternal) filterContext.getBeaconsToFilter().get(0);

            //fill in missing site/beacon information
            if (StringUtils.isBlank(event.getSiteID()))             event.setSiteID(beacon.getSiteID());
            if (StringUtils.isBlank(event.getSiteName()))           event.setSiteName(beacon.getSiteName());
            if (StringUtils.isBlank(event.getBeaconID()))           event.setBeaconID(beacon.getBeaconID());
            if (StringUtils.isBlank(event.getBeaconName()))         event.setBeaconName(beacon.getName());
            if (StringUtils.isBlank(event.getCategoryID()))
            {
                if (beacon.getCategories() != null && beacon.getCategories().length > 0) {
                    event.setCategoryID(beacon.getCategories()[0].getCategoryID());
                    // The category name is taken only when the category ID was also blank, so the
                    // two come from the same category.
                    if (StringUtils.isBlank(event.getCategoryName()))           event.setCategoryName(beacon.getCategories()[0].getName());
                }
            }
            if (event.getRSSI() == null)                            event.setRSSI(beacon.getRSSI());
            // A negative accuracy counts as unset.
            if (event.getAccuracy() == null || event.getAccuracy() < 0)   event.setAccuracy(beacon.getAccuracy());
            if (event.getBeganAt() == null)                         event.setBeganAt(new Date());
            // With no end time, the event gets zero length: it ends when it began.
            if (event.getEndedAt() == null)                         event.setEndedAt(event.getBeganAt());

            if (beacon.getMapPoint() != null) {
                if (event.getMapID() == null)                           event.setMapID(beacon.getMapPoint().getMapID());
                if(beacon.getMapPoint().getPoint() != null) {
                    if (event.getMapX() == null)                            event.setMapX(beacon.getMapPoint().getPoint().getX());
                    if (event.getMapY() == null)                            event.setMapY(beacon.getMapPoint().getPoint().getY());
                }
            }
            // Both flags take the same current background state, not the state at the event's
            // actual start and end.
            if (event.getBeganInBackground() == null)               event.setBeganInBackground(isInBackground());
            if (event.getEndedInBackground() == null)               event.setEndedInBackground(isInBackground());
        }
    }

    /**
     * Builds the micro location from the filtered beacons and their sites.
     *
     * @param filterContext context holding the filtered beacons
     * @return micro location of the filtered beacons
     */
    private BCMicroLocation buildMicroLocation(final BCEventFilterContext filterContext) {
        // The set collapses beacons sharing a site. Beacons whose site ID is not in the context
        // map add no site.
        final Set<BCSite> sitesInRange = new HashSet<BCSite>();
        for ( final BCBeacon beacon: filterContext.getBeaconsToFilter() ) {
            final BCSiteInternal site = filterContext.getSiteForSiteID(beacon.getSiteID());
            if (site != null) {
                sitesInRange.add(site);
            }
        }
        return new BCMicroLocation(sitesInRange, filterContext.getBeaconsToFilter());
    }

    // endregion
}
