/*
 * Keeps a single process-wide registry of beacon trigger monitors and a queue of logged events,
 * and passes that queue to an upload manager. When the service starts, init takes collaborators
 * from ServiceRegistry and registers a beacon listener. Each ranging callback looks up the sites
 * of the seen beacons and asks every monitor to evaluate its trigger. It then fires callbacks,
 * persists trigger summaries and drops expired monitors. logEvent saves each event locally, queues
 * it and posts the whole queue once a priority-dependent interval has passed since the last post;
 * stopping the service empties both collections.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BCEventManager {
    private static final String TAG = "BCEventManager";

    /**
     * Window used when deciding whether to persist a monitor's summary after a trigger: 1000 * 30
     * * 1 = 30000 ms.
     */
    private static final long BC_SAVE_EVENT_SUMMARIES_INTERVAL = 1000 * 30 * 1; // 30 seconds
    private static final String BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER = "";
    /**
     * Set only when postAllEvents sent at least one event; while null, the next logEvent posts at
     * once.
     */
    private Date mLastPostedEvents;
    /**
     * Minimum gap before logEvent posts again: 600000 ms for high priority, 3600000 ms for every
     * other priority.
     */
    private static final long BC_POST_EVENTS_INTERVAL_HIGH_PRIORITY = 1000L * 60 * 10;
    private static final long BC_POST_EVENTS_INTERVAL_LOW_PRIORITY = 1000L * 60 * 60;

    /**
     * Keyed by event identifier; a ConcurrentHashMap so the ranging loop can iterate and remove
     * while other threads add or remove monitors without ConcurrentModificationException.
     */
    private Map<String, EventTriggerProcessor> mEventMonitors;

    /**
     * The synchronized wrapper guards single calls only, so postAllEvents also locks the list
     * itself while iterating.
     */
    private List<BCEvent> mLoggedEvents;

    /**
     * Set by init and nulled by cleanUp; logEvent, postAllEvents and the beacon callback
     * dereference them, so they need the service to have started.
     */
    private DeviceIdentifier mIdentityProvider;
    private SiteCacheManager mSiteManagerInternal;
    private BeaconCacheManager mBeaconManager;
    private UploadOperationManager mUploadOperationManager;

    public static BCEventManager getInstance() {
        return BCEventManagerHolder.INSTANCE;
    }

    /**
     * INSTANCE is created on the first getInstance call, and JVM class initialisation makes that
     * happen once even across threads.
     */
    private static class BCEventManagerHolder {
        static final BCEventManager INSTANCE = new BCEventManager();
    }

    private BCEventManager() {
        LogHelper.Logger.trace(TAG, "BCEventManager constructor");
        mEventMonitors = new ConcurrentHashMap<>();
        mLoggedEvents = Collections.synchronizedList(new ArrayList<BCEvent>());
    }

    /**
     * Returns early when there are no monitors or no beacons. Otherwise it builds a site-ID map so
     * each distinct known site is fetched once: five beacons across two known site IDs make two
     * getSiteById calls. Blank site IDs and unknown sites add nothing.
     */
    private BeaconListener mBeaconManagerCallback = new BeaconListener() {
        @Override
        public void onDidRangeBeacons(List<? extends BCBeacon> beacons) {
            LogHelper.Logger.trace(TAG, "onDidRangeBeacons %d beacons for %d events", beacons.size(), mEventMonitors.size());

            if (mEventMonitors.size() == 0) {
                LogHelper.Logger.trace(TAG, "mEventMonitors is 0");
                return;
            }

            if (!(beacons.size() > 0)) {
                return;
            }

            Map<String, BCSiteInternal> sites = new HashMap<>();
            for (BCBeacon beacon : beacons) {
                if (StringUtils.isBlank(beacon.getSiteID())) {
                    continue;
                }
                if (sites.get(beacon.getSiteID()) == null) {
                    BCSiteInternal site = mSiteManagerInternal.getSiteById(beacon.getSiteID());
                    if (site != null) {
                        sites.put(beacon.getSiteID(), site);
                    }
                }
            }
            List<BCSiteInternal> sitesList = new ArrayList<>(sites.values());


            LogHelper.Logger.trace(TAG, "EventManager processing events for %d beacons", beacons.size());
            // Evaluate each monitored trigger
            Iterator<Map.Entry<String, EventTriggerProcessor>> it = mEventMonitors.entrySet().iterator();
            // Removal goes through the iterator so an expired monitor can be dropped mid-loop; a
            // null result from evaluateTrigger leaves the monitor as it is.
            while (it.hasNext()) {
                Map.Entry<String, EventTriggerProcessor> entry = it.next();
                EventTriggerProcessor monitor = entry.getValue();
                BCTriggeredEvent event = monitor.evaluateTrigger(beacons, sitesList);

                if (event != null) {
                    if (event.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {
                        LogHelper.Logger.trace(TAG, "triggered event %s", event.getEvent().getEventIdentifier());

                        // trigger callback
                        BCEventManagerCallback callback = monitor.getCallbackReference().get();
                        // The reference's get can return null; the summary is still updated in
                        // that case.
                        if (callback != null) {
                            callback.onTriggeredEvent(event);
                        }

                        // update the trigger state counters

                        monitor.getEventSummary().setFirstTriggeredAt(event.getFirstTriggeredAt());
                        // The monitor's own summary is the copy that gets persisted and that
                        // restoreFromStorage later copies back.
                        monitor.getEventSummary().setLastTriggeredAt(event.getLastTriggeredAt());
                        monitor.getEventSummary().setTriggeredCount(event.getTriggeredCount());

                        Date lastTriggeredAt = monitor.getEventSummary().getLastTriggeredAt();
                        // Written when any one holds: no last trigger time, a last trigger within
                        // 30 s of now, or a count divisible by 10 (the 10th, 20th trigger).
                        if (lastTriggeredAt == null || System.currentTimeMillis() - lastTriggeredAt.getTime() < BC_SAVE_EVENT_SUMMARIES_INTERVAL ||
                                monitor.getEventSummary().getTriggeredCount() % 10 == 0) {
                            saveEventSummary(monitor.getEventSummary());
                        }

                    } else if (event.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED) {
                        // An expired monitor is gone until monitorEventWithTrigger is called again
                        // for that trigger.
                        it.remove();
                    }
                }
            }
        }
    };

    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            LogHelper.Logger.trace(TAG, "onDidStartService");
            // init must come first because the stored-event post below uses the upload manager it
            // sets.
            init();
            // drop stored events older than 3 days
            Date end = new Date(System.currentTimeMillis() - 259200000L);
            ServiceRegistry.getInstance().getEventQueue().deleteOldEvents(end, 2000);
            postUnPostedEventsFromLocalStore();
        }

        @Override
        public void onDidStopService() {
            cleanUp();
        }

        @Override
        public void onDidFailWithError(BCError error) {

        }

        @Override
        public void onScanStart(String deviceMacAddress, long startTime) {

        }

        @Override
        public void onScanStop(String deviceMacAddress, long stopTime) {
        }

        @Override
        public void onScanResult(String scanRecordHexString) {

        }
    };

    private ForegroundBackgroundCallback mValteNorSDKCallback = new ForegroundBackgroundCallback() {
        @Override
        public void onDidEnterBackground() {
            LogHelper.Logger.trace(TAG, "onDidEnterBackground");
        }

        @Override
        public void onDidEnterForeground() {
            LogHelper.Logger.trace(TAG, "onDidEnterForeground");
            // Returning to the foreground flushes the queue whatever the priority intervals say.
            postAllEvents();
        }
    };

    public List<String> getAllMonitoredEventIdentifiers() {
        return new ArrayList<>(mEventMonitors.keySet());
    }

    /**
     * Fills in a missing device UUID and custom identifier and always overwrites the session UUID.
     * It then saves the event locally and queues it. Example: if the last post was 15 minutes ago,
     * a high-priority event posts now (more than 10 minutes), but a normal one waits for 60.
     */
    public void logEvent(BCEvent event, BCEventPriority priority) {
        if (event.getDeviceUUID() == null) {
            event.setDeviceUUID(mIdentityProvider.getDeviceUUID(ValteNorSDKService.getServiceContext()));
        }

        event.setSessionUUID(mIdentityProvider.getSessionUUID());
        if (event.getCustomDeviceIdentifier() == null) {
            event.setCustomDeviceIdentifier(BC_DEFAULT_CUSTOM_DEVICE_IDENTIFIER);
        }

        ServiceRegistry.getInstance().getEventQueue().saveEvent(event);

        if (priority == BCEventPriority.BC_EVENT_PRIORITY_HIGH) {
            // The front of the queue reaches the upload manager first.
            mLoggedEvents.add(0, event);
        } else {
            mLoggedEvents.add(event);
        }
        long interval = priority == BCEventPriority.BC_EVENT_PRIORITY_HIGH ? BC_POST_EVENTS_INTERVAL_HIGH_PRIORITY : BC_POST_EVENTS_INTERVAL_LOW_PRIORITY;

        if (mLastPostedEvents == null || System.currentTimeMillis() - mLastPostedEvents.getTime() > interval) {
            postAllEvents();
        }
    }

    public void monitorEventWithTrigger(BCTrigger trigger, BCEventManagerCallback callback) {
        monitorEventWithTrigger(trigger, false, callback);
    }

    public void registerValteNorSDKCallback() {
        ValteNorSDKService.registerCallback(this.getClass().getName(), mValteNorSDKCallback);
    }

    public void registerValteNorSDKServiceCallback() {
        ValteNorSDKService.registerServiceCallback(this.getClass().getName(), mValteNorSDKServiceCallback);
    }

    public void removeAllMonitoredEvents() {
        LogHelper.Logger.trace(TAG, "removeAllMonitoredEvents");
        mEventMonitors.clear();
    }

    public void removeMonitoredEvent(String eventIdentifier) {
        LogHelper.Logger.trace(TAG, "removeMonitoredEvent");
        mEventMonitors.remove(eventIdentifier);
    }

    /**
     * Replaces any monitor with the same identifier. With restoreFromStorage, the summary is
     * copied from the current monitor, or if there is none, loaded from the store when it is
     * enabled. When nothing is found, a fresh summary with count 0 is used.
     */
    public void monitorEventWithTrigger(BCTrigger trigger, boolean restoreFromStorage, BCEventManagerCallback callback) {

        BCEventSummary summary = null;
        if (restoreFromStorage) {
            EventTriggerProcessor monitor = mEventMonitors.get(trigger.getEventIdentifier());
            if (monitor != null) {
                // Copied because the old monitor is removed below and the new one must not share
                // its object.
                summary = monitor.getEventSummary().copy();
            } else {
                LocalStorageManager storage = ServiceRegistry.getInstance().getEventQueue();
                // Restore state from database
                if (storage.isEnabled()) {
                    summary = storage.findEventSummary("eventIdentifier = ?", new String[]{trigger.getEventIdentifier()});
                }
            }
        }

        if (summary == null) {
            summary = new BCEventSummary();
            summary.setEventIdentifier(trigger.getEventIdentifier());
            summary.setEventName(trigger.getEventName());
        }

        removeMonitoredEvent(trigger.getEventIdentifier());
        EventTriggerProcessor monitor = new EventTriggerProcessor();

        monitor.setTrigger(trigger);
        monitor.setCallback(callback);
        monitor.setEventSummary(summary);
        // Set even on a restored summary, so the trigger's current name replaces the stored one.
        monitor.getEventSummary().setEventName(trigger.getEventName());

        mEventMonitors.put(trigger.getEventIdentifier(), monitor);
    }

    private void saveEventSummary(BCEventSummary summary) {
        ServiceRegistry.getInstance().getEventQueue().saveEventSummary(summary);
    }

    private void postAllEvents() {
        // Each event is handed over and removed, leaving the list empty; the timestamp moves only
        // when something was sent.
        synchronized (mLoggedEvents) {
            if (mLoggedEvents.size() > 0) {
                Iterator<BCEvent> iterator = mLoggedEvents.iterator();
                while (iterator.hasNext()) {
                    mUploadOperationManager.addEvent(iterator.next());
                    iterator.remove();
                }
                mLastPostedEvents = new Date();
            }
        }
    }

    private void init() {
        mIdentityProvider = ServiceRegistry.getInstance().getSiteCache();
        mUploadOperationManager = ServiceRegistry.getInstance().getSessionManager();
        mSiteManagerInternal = ServiceRegistry.getInstance().getBeaconCache();
        mBeaconManager = ServiceRegistry.getInstance().getApiClient();
        // Registered last, after mSiteManagerInternal is set, because the callback uses it.
        mBeaconManager.addBeaconListener(this.getClass().getName(), mBeaconManagerCallback);
    }

    /**
     * Drops queued events and monitors in memory; events already saved to local storage are left
     * there.
     */
    private void cleanUp() {
        mBeaconManager = null;
        mSiteManagerInternal = null;
        mUploadOperationManager = null;
        mIdentityProvider = null;
        mLoggedEvents.clear();
        mEventMonitors.clear();
    }

    /**
     * Events whose lastPostedAt column is null are appended after anything already queued, then
     * everything is posted.
     */
    private void postUnPostedEventsFromLocalStore() {
        String selection = "lastPostedAt is null";
        List<BCEvent> storedEvents = BCEvent.getStoredEventsForSelection(selection, null);

        for (BCEvent event : storedEvents) {
            mLoggedEvents.add(event);
        }
        postAllEvents();
    }

    /**
     * Only HIGH changes behaviour (front of queue, 10-minute interval); any other value, null
     * included, takes the 60-minute path.
     */
    public enum BCEventPriority {
        BC_EVENT_PRIORITY_NORMAL,

        BC_EVENT_PRIORITY_HIGH
    }
}
