/*
 * Keeps an in-memory cache of sites keyed by site ID and tracks whether the device is inside each
 * one, fed by listeners the constructor registers with the API client and the scan manager.
 * Ranging groups beacons by site, records their serial numbers and moves each site's activity
 * monitor to inside, while lost-beacon reports remove serials and fire an exit once a site has
 * none left. Sync results and newly cached beacons go through cacheOrUpdateSite, which persists
 * synced sites and notifies weakly held LocationListener2 listeners plus one optional callback.
 * The last sync and modified dates each have their own lock and are saved to and restored from the
 * persistent store.
 */
package com.valtenor.sdk;

import android.content.Intent;
import android.location.Location;

import com.valtenor.sdk.BCBeacon.BCSyncStatus;
import com.valtenor.sdk.BCInternalDefinitions.BCCachingStatus;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

class SiteCacheManager {
    /**
     * Only one range listener and one cache callback are held; each setter replaces the previous
     * one, and null means nothing is notified.
     */
    private SiteRangeListener rangeListener;
    private SiteCacheCallback cacheCallback;
    /**
     * Each date has its own lock, so reading or writing the sync date never waits on the modified
     * date.
     */
    private final Object syncLock = new Object();
    private final Object modifiedLock = new Object();
    private volatile Date lastSyncDate;
    private volatile Date lastModifiedDate;

    /**
     * Receives ranging, caching and sync events from the API client; the constructor registers it
     * under this class's name.
     */
    private BeaconListener beaconListener = new BeaconListener() {
        @Override
        public void onDidStopDiscovering() {
            // Stopping discovery drops all in-memory sites and both dates but leaves the
            // persistent store untouched, so restoreSite can still find sites later.
            cachedSites.clear();
            resetSyncDates();
            // Removing the lost-beacon listener stops exit reports while not discovering; the next
            // ranging pass adds it back.
            ServiceRegistry.getInstance().getScanManager().removeListener(SiteCacheManager.class.getName());
        }

        @Override
        public void onDidRangeBeacons(List<? extends BCBeacon> beacons) {
            LogHelper.Logger.trace("BCSiteManagerInternal", "ranged %d beacons", beacons.size());
            // Ranging means discovery is running, so listen for lost beacons again after a stop.
            ServiceRegistry.getInstance().getScanManager().addListener(SiteCacheManager.class.getName(), regionListener);
            // An empty pass returns before the silent-monitor loop below, so monitors keep the
            // beacons they were last given.
            if (beacons.size() <= 0) {
                return;
            }

            // Beacons with no site ID land under the "" key, which getSiteById treats as blank, so
            // they are counted but never matched to a site.
            Map<String,List<BCBeaconInternal>> beaconsBySiteId = groupBeaconsBySite(beacons);
            List<BCSiteInternal> rangedSites = new ArrayList<BCSiteInternal>();
            if (beaconsBySiteId.size() > 0) {
                for (String siteID : beaconsBySiteId.keySet()) {
                    List<BCBeaconInternal> ranged = beaconsBySiteId.get(siteID);
                    // Serials are recorded even when the site is not cached yet, so
                    // removeExitedSites can later compare lost beacons against them.
                    addSerialNumbers(siteID, ranged);

                    BCSiteInternal site = getSiteById(siteID);
                    if (site != null) {
                        rangedSites.add(site);
                        BCSiteActivityMonitor monitor = getActivityMonitor(site);

                        // Entry fires only on a move from a non-inside state, so a site already
                        // inside is not entered again on every ranging pass.
                        if (monitor.getSiteState() != BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                            // At least one beacon must have a known proximity; for example, two
                            // ranged beacons that are both BC_PROXIMITY_UNKNOWN leave the site not
                            // entered.
                            boolean hasOnlyUnknownBeacons = true;
                            for (BCBeacon beacon : ranged) {
                                if (((BCBeaconInternal)beacon).getProximity() != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                                    hasOnlyUnknownBeacons = false;
                                    break;
                                }
                            }
                            if (!hasOnlyUnknownBeacons) {
                                LogHelper.Logger.trace("BCSiteManagerInternal", "Did ENTER site " + site.getName() + ":" + site.getSiteID());

                                monitor.enteredSite();
                                // The scanner is paused on entry and resumed in notifySiteExit.
                                ValteNorSDKService.pauseScanner();

                                // Copying the listeners under the lock lets callbacks run outside
                                // it, so a listener that adds or removes listeners does not
                                // disturb the loop.
                                List<LocationListener2> listenerRefs;
                                synchronized (listeners) {
                                    listenerRefs = new ArrayList<LocationListener2>(listeners.values());
                                }
                                for (LocationListener2 listener : listenerRefs) {
                                    if (listener != null) {
                                        listener.onSiteEntered(site);
                                    }
                                }

                                if (cacheCallback != null) {
                                    cacheCallback.onSiteEntered(site);
                                }
                            }
                        }

                        // The monitor gets this pass's beacons whether or not entry fired.
                        monitor.setRangedBeacons(ranged);

                        if (rangeListener != null) {
                            rangeListener.onBeaconsRanged(site, ranged);
                        }

                        // Every ranged cached site goes through syncSite, which may queue a bulk
                        // or per-site refresh.
                        syncSite(site);
                    }
                }
            }

            // Update Silent Monitors
            for (BCSiteActivityMonitor monitor : activityMonitors.values()) {
                // Monitors whose site had no beacons this pass get an empty list; their inside
                // state is not changed here, because exits come only from lost-beacon reports.
                if (beaconsBySiteId.get(monitor.getSiteID()) == null) {
                    monitor.setRangedBeacons(new ArrayList<BCBeaconInternal>());
                }
            }

            // rangedSites holds only cached sites, but the map passed with it has every group,
            // including unknown site IDs and the "" key.
            if (beaconsBySiteId.size() > 0) {
                List<LocationListener2> listenerRefs;
                synchronized (listeners) {
                    listenerRefs = new ArrayList<LocationListener2>(listeners.values());
                }
                for (LocationListener2 listener : listenerRefs) {
                    if (null != listener) {
                        listener.onSitesRanged(rangedSites, beaconsBySiteId);
                    }
                }
            }
        }

        @Override
        public void onDidCacheBeacons(List<BCBeaconInternal> beacons) {
            // Caching and sync events both feed the same beacon-to-site matching.
            if (beacons != null && beacons.size() > 0) {
                syncSitesForBeacons((List<BCBeaconInternal>) beacons);
            }
        }

        @Override
        public void onDidSyncBeacons(List<BCBeaconInternal> beacons) {
            if (beacons != null && beacons.size() > 0) {
                syncSitesForBeacons((List<BCBeaconInternal>) beacons);
            }
        }
    };

    private BeaconsLostListener regionListener = new BeaconsLostListener() {
        @Override
        public void onBeaconsLost(List<String> serialNumbers) {
            removeExitedSites(serialNumbers);
        }
    };

    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            LogHelper.Logger.trace("BCSiteManagerInternal", "onDidStartService");
            // Restoring waits until the service has a context, because the store is only available
            // then.
            restoreFromStore();
        }

        @Override
        public void onScanStart(String action, long timestamp) {
        }

        @Override
        public void onScanStop(String action, long timestamp) {
        }

        @Override
        public void onScanResult(String action) {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }

        @Override
        public void onDidStopService() {
        }
    };

    /**
     * Holds the live site instances; getCachedSites hands out copies while getSiteById returns
     * these instances.
     */
    private Map<String, BCSiteInternal> cachedSites = new ConcurrentHashMap<String, BCSiteInternal>();
    /**
     * One monitor per site ID, created on first ranging and never removed by this class.
     */
    private Map<String, BCSiteActivityMonitor> activityMonitors = new ConcurrentHashMap<String, BCSiteActivityMonitor>();
    /**
     * Serial numbers seen per site ID; guarded by locking on this map in addSerialNumbers and
     * removeExitedSites.
     */
    private Map<String, Set<String>> serialNumbers = new ConcurrentHashMap<String, Set<String>>();
    /**
     * Listeners are keyed weakly by their ref object, so an entry disappears once the ref is
     * garbage collected, and reusing a ref replaces its listener.
     */
    private WeakHashMap<Object, LocationListener2> listeners = new WeakHashMap<Object, LocationListener2>();

    // Services
    private LocalStorageManager persistentStore;
    private LocationClient locationProvider;

    public SiteCacheManager() {
        // Both registrations use this class's name as the key, the same key onDidStopDiscovering
        // uses to remove the lost-beacon listener.
        locationProvider = ServiceRegistry.getInstance().getLocationClient();
        ServiceRegistry.getInstance().getApiClient().addBeaconListener(this.getClass().getName(), beaconListener);
        ServiceRegistry.getInstance().getScanManager().addListener(this.getClass().getName(), regionListener);

        // Without a service context there is no store yet, so restoring waits for the
        // onDidStartService callback.
        if (ValteNorSDKService.getServiceContext() == null) {
            // defer to onDidStartService() callback
            ValteNorSDKService.registerServiceCallback(this.getClass().getName(), serviceCallback);
        } else {
            restoreFromStore();
        }
    }

    // Persistence

    private void restoreFromStore() {
        LocalStorageManager persistentStore = getPersistentStore();
        if (null == persistentStore) {
            return;
        }

        // The key is a fixed prefix plus the site cache's key, built the same way in
        // persistSiteState, so saved dates are only read back under the same cache key.
        String cacheKey = "BCSiteManagerInternal" + ServiceRegistry.getInstance().getSiteCache().getCacheKey();
        // The argument 3 is passed to loadCacheStates, saveCacheStates and deleteCacheState alike,
        // so all three work on the same stored state.
        Map<String, BeaconTimestamps> states = persistentStore.loadCacheStates(3);
        // When nothing is stored under the key, both dates keep their current values.
        if (states.containsKey(cacheKey)) {
            BeaconTimestamps timestamps = states.get(cacheKey);
            setLastSyncDate(timestamps.getSyncedAt());
            setLastModifiedDate(timestamps.getLastModifiedAt());
        }
    }

    private void persistSiteState() {
        // Moves the modified date forward to the newest site modifiedAt; for example, with a
        // stored time of 1000 and sites modified at 900 and 1100, it becomes 1100, while sites
        // with no modifiedAt are skipped.
        Date newModified = getLastModifiedDate();
        for (BCSiteInternal site : getCachedSites()) {
            if (null == site.getModifiedAt()) {
                continue;
            }

            if (null == newModified || site.getModifiedAt().getTime() - newModified.getTime() > 0) {
                newModified = site.getModifiedAt();
            }
        }

        if (newModified != null) {
            setLastModifiedDate(newModified);
        }

        // The sync date is always set to now, even when no site carried a modified date.
        setLastSyncDate(new Date());

        // Without a store the dates are updated in memory only.
        if (null != getPersistentStore()) {
            BeaconTimestamps timestamps = new BeaconTimestamps();
            HashMap<String, BeaconTimestamps> states = new HashMap<String, BeaconTimestamps>();

            // syncedAt carries the sync date and lastModifiedAt the modified date;
            // restoreFromStore reads them back with the same mapping.
            timestamps.setSyncedAt(getLastSyncDate());
            timestamps.setLastModifiedAt(getLastModifiedDate());
            states.put("BCSiteManagerInternal" + ServiceRegistry.getInstance().getSiteCache().getCacheKey(), timestamps);
            getPersistentStore().saveCacheStates(states, 3);
        }
    }

    private void resetSyncDates() {
        setLastSyncDate((Date)null);
        setLastModifiedDate((Date)null);
    }

    private LocalStorageManager getPersistentStore() {
        // Looked up lazily and kept once found; it stays null until the service has a context.
        if (persistentStore == null && ValteNorSDKService.getServiceContext() != null) {
            persistentStore = ServiceRegistry.getInstance().getEventQueue();
        }
        return persistentStore;
    }

    public void clearCache() {
        // Takes copies first so each site can be deleted from the store before the in-memory map
        // is cleared.
        List<BCSiteInternal> obsoleteSites = getCachedSites();
        if (null != getPersistentStore()) {
            for (BCSiteInternal item : obsoleteSites) {
                getPersistentStore().deleteSite(item);
            }
            getPersistentStore().deleteCacheState(3);
        }
        // In-memory sites and dates are cleared even when there is no store.
        cachedSites.clear();
        resetSyncDates();
    }

    // Querying

    public boolean hasSyncedSites() {
        // True once any sync date exists, or always when the settings say to cache all beacons for
        // the app.
        return null != getLastSyncDate() || ServiceRegistry.getInstance().getSettingsStore().isCacheAllBeaconsForApp();
    }

    public boolean isSyncDue() {
        // Due when there is no sync date or its age exceeds the refresh interval; for example,
        // with a 3,600,000 ms interval a sync 4,000,000 ms ago is due and one 100,000 ms ago is
        // not.
        return null == getLastSyncDate() || (System.currentTimeMillis() - getLastSyncDate().getTime()) > ServiceRegistry.getInstance().getSettingsStore().getCacheRefreshIntervalMillis();
    }

    public Date getLastModifiedDate() {
        synchronized (modifiedLock) {
            return lastModifiedDate;
        }
    }

    public List<BCSiteInternal> getCachedSites() {
        List<BCSiteInternal> cached = new ArrayList<BCSiteInternal>();
        for (BCSiteInternal site : cachedSites.values()) {
            // Copies are returned, so changes made by callers do not reach the cached instances.
            cached.add(site.copy());
        }
        return cached;
    }

    private void setLastModifiedDate(Date date) {
        synchronized (modifiedLock) {
            this.lastModifiedDate = date;
        }
    }

    private BCSiteInternal restoreSite(String siteId) {
        if (null != getPersistentStore()) {
            BCSiteInternal restored = getPersistentStore().findSiteById(siteId);
            // A stored site counts only if it has a site ID; it is then marked RESTORED before
            // being handed back.
            if (null != restored && null != restored.getSiteID()) {
                updateSyncStatus(restored, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
                return restored;
            }
        }
        return null;
    }

    // Caching
    public Date getLastSyncDate() {
        synchronized (syncLock) {
            return lastSyncDate;
        }
    }

    private void setLastSyncDate(Date date) {
        synchronized (syncLock) {
            this.lastSyncDate = date;
        }
    }

    private Set<String> getSerialNumbers(String siteID) {
        // A null ID shares the "" bucket with beacons that have no site.
        if (null == siteID) {
            siteID = "";
        }
        Set<String> result = serialNumbers.get(siteID);
        // Creates and stores an empty set on first use; callers hold the serialNumbers lock so
        // this check-then-put is not interleaved with the other locked methods.
        if (null == result) {
            result = new HashSet<String>();
            serialNumbers.put(siteID, result);
        }
        return result;
    }

    public boolean isSiteSyncExpired(String siteID) {
        BCSiteInternal site = getSiteById(siteID);
        // A site that is not cached, or has never had syncedAt set, counts as expired.
        return null == site || null == site.getSyncedAt() || (System.currentTimeMillis() - site.getSyncedAt().getTime()) > ServiceRegistry.getInstance().getSettingsStore().getCacheRefreshIntervalMillis();
    }

    private BCSiteActivityMonitor getActivityMonitor(BCSiteInternal site) {
        Map<String, BCSiteActivityMonitor> monitors = activityMonitors;
        BCSiteActivityMonitor monitor = monitors.get(site.getSiteID());
        if (null == monitor) {
            monitor = new BCSiteActivityMonitor(site.getSiteID());
            activityMonitors.put(site.getSiteID(), monitor);
        }
        return monitor;
    }

    public BCInternalDefinitions.BCCachingStatus cacheSite(BCSiteInternal site) throws Exception{
        return cacheOrUpdateSite(site, false);
    }

    private void syncSite(BCSite site) {
        if (null == site) {
            return;
        }
        // If the app has synced before and a sync is due, one bulk request for changes since the
        // last modified date replaces the per-site request; if not due, per-site refreshes go on
        // only when nearby discovery is enabled.
        if (hasSyncedSites()) {
            if (isSyncDue()) {
                ServiceRegistry.getInstance().getLocationStore().queueCacheAllSitesForAppSince(getLastModifiedDate());
                return;
            } else {
                if (!ServiceRegistry.getInstance().getSettingsStore().isDiscoverBeaconsNearby()) {
                    return;
                }
            }
        }

        // Reached when the app has never synced, or when it has but no sync is due and nearby
        // discovery is on; a queuing failure is logged, not thrown.
        if (isSiteSyncExpired(site.getSiteID())) {
            try {
                ServiceRegistry.getInstance().getLocationStore().queueCacheSite(site.getSiteID());
            } catch (Exception e) {
                LogHelper.Logger.error("BCSiteManagerInternal", e.toString());
            }
        }
    }

    public void setCacheCallback(SiteCacheCallback callback) {
        this.cacheCallback = callback;
    }

    private void removeExitedSites(List<String> lostSerialNumbers) {
        // Iterates a copy of the monitor keys so monitors added during the loop do not affect it;
        // only sites currently inside are checked.
        Set<String> siteIds = new HashSet<String>(activityMonitors.keySet());
        synchronized (serialNumbers) {
            for (String siteId : siteIds) {
                BCSiteActivityMonitor monitor = activityMonitors.get(siteId);
                if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                    BCSiteInternal site = getSiteById(siteId);
                    if (site != null) {
                        Set<String> currSiteSerials = serialNumbers.get(siteId);
                        Set<String> lostSiteSerials = new HashSet<String>();
                        for (String serial : currSiteSerials) {
                            if (lostSerialNumbers.contains(serial)) {
                                lostSiteSerials.add(serial);
                            }
                        }
                        // Serial sets persist across calls, so an exit fires only when every
                        // recorded serial has been lost; for example, serials {A, B} with A lost
                        // leave {B} and no exit, and a later loss of B empties the set and exits.
                        currSiteSerials.removeAll(lostSiteSerials);

                        if (currSiteSerials.isEmpty()) {
                            notifySiteExit(monitor, site);
                        }
                    }
                }
            }
        }
    }

    public void addListener(Object ref, LocationListener2 listener) {
        synchronized (listeners) {
            listeners.put(ref, listener);
        }
    }

    public void removeListener(Object ref) {
        synchronized (listeners) {
            listeners.remove(ref);
        }
    }

    /**
     * For example, beacons with site IDs s1, s1 and null give {"s1": [b1, b2], "": [b3]}; a null
     * or empty input gives an empty map.
     */
    private Map<String, List<BCBeaconInternal>> groupBeaconsBySite(List<? extends BCBeacon> beacons) {
        Map<String, List<BCBeaconInternal>> beaconsBySiteId = new HashMap<String, List<BCBeaconInternal>>();

        if (beacons != null && beacons.size() > 0) {
            for (BCBeacon apiBeacon : beacons) {
                BCBeaconInternal beacon = (BCBeaconInternal)apiBeacon;
                String siteID = beacon.getSiteID();
                if (siteID == null) {
                    siteID = "";
                }

                List<BCBeaconInternal> existing = beaconsBySiteId.get(siteID);
                if (existing != null) {
                    existing.add(beacon);
                } else {
                    List<BCBeaconInternal> found = new ArrayList<BCBeaconInternal>();
                    found.add(beacon);
                    beaconsBySiteId.put(siteID, found);
                }
            }
        }
        return beaconsBySiteId;
    }

    public void setRangeListener(SiteRangeListener listener) {
        this.rangeListener = listener;
    }

    public Set<BCSite> getSitesNear(double meters) {
        // With no known location only sites the device is inside are returned.
        Location location = locationProvider.getLastLocation();

        List<BCSiteInternal> allSites = getCachedSites();
        List<BCSiteInternal> nearSites = new ArrayList<BCSiteInternal>();
        if (location != null && allSites.size() > 0) {
            List<BCSiteInternal> results = ListFilters.filterSitesWithinDistance(allSites, location, meters);
            if (results.size() > 0) {
                nearSites.addAll(results);
            }
        }

        // Sites the device is inside are added even when outside the distance, but only if synced
        // or restored and not already in the list.
        for (BCSiteActivityMonitor monitor : activityMonitors.values()) {
            if (monitor.getSiteState() == BCSite.BCSiteState.BC_SITE_STATE_INSIDE) {
                BCSiteInternal site = getSiteById(monitor.getSiteID());
                if (site != null && site.isSyncedOrRestored() && !nearSites.contains(site)) {
                    nearSites.add(site);
                }
            }
        }
        List<BCSiteInternal> withDistance = (List<BCSiteInternal>) ListFilters.sortSitesByDistance(nearSites, location, true);
        return new HashSet<BCSite>(withDistance);
    }

    public BCSiteInternal getSiteById(String siteID) {
        // Blank or null IDs return null without a map lookup.
        if (!StringUtils.isBlank(siteID)) {
            return cachedSites.get(siteID);
        }
        return null;
    }

    public Set<BCSite> getSitesById(Set<String> siteIds) {
        // A null or empty ID set gives an empty set; unknown IDs are skipped.
        if (null != siteIds && siteIds.size() > 0) {
            Set<BCSite> results = new HashSet<BCSite>();
            for (String siteId : siteIds) {
                BCSiteInternal site = getSiteById(siteId);
                if (null != site) {
                    results.add(site);
                }
            }
            return results;
        } else {
            return new HashSet<BCSite>();
        }
    }

    public void removeCachedSite(BCSiteInternal site) {
        // Does nothing when the site is not cached.
        if (cachedSites.get(site.getSiteID()) != null) {
            cachedSites.remove(site.getSiteID());
            // Clearing both dates makes hasSyncedSites and isSyncDue treat the app as never
            // synced, unless caching all beacons is enabled.
            resetSyncDates();

            if (ValteNorSDKService.getServiceContext() != null) {
                // The action name carries the app's package name so the broadcast is tied to this
                // app.
                Intent intent = new Intent(String.format("%s_%s", "com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE", ValteNorSDKService.getServiceContext().getPackageName()));
                intent.putExtra("ValteNorSDK_SITE_ID", site.getSiteID());
                ValteNorSDKService.getServiceContext().sendBroadcast(intent);
            }
        }
    }

    public BCCachingStatus cacheOrUpdateSite(BCSiteInternal apiSite, boolean overwrite) throws Exception {
        BCSiteInternal cached;

        // A null site is rejected with an exception instead of being skipped.
        if (null == apiSite) {
            throw new Exception("Expected BCSiteInternal is null");
        }

        BCInternalDefinitions.BCCachingStatus newStatus = BCCachingStatus.BC_CACHING_STATUS_SKIPPED;
        cached = getSiteById(apiSite.getSiteID());
        // A new site is stored, stamped with cachedAt and broadcast; it becomes CACHED_AND_SYNCED
        // when its status is SYNCED, else CACHED.
        if (cached == null) {
            cachedSites.put(apiSite.getSiteID(), apiSite);
            apiSite.setCachedAt(new Date());
            newStatus = ((apiSite.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) ? BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED : BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED);
            if (ValteNorSDKService.getServiceContext() != null) {
                Intent intent = new Intent(String.format("%s_%s", "com.valtenor.sdk.ACTION_DID_CACHE_SITE", ValteNorSDKService.getServiceContext().getPackageName()));
                intent.putExtra("ValteNorSDK_SITE", apiSite);
                ValteNorSDKService.getServiceContext().sendBroadcast(intent);
            }
            cached = apiSite;
        } else if (overwrite || apiSite.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
            cached.copyApiPropertiesFromSite(apiSite);
            newStatus = ((apiSite.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED) ? BCCachingStatus.BC_CACHING_STATUS_SYNCED : BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED);

            // point the incoming site's beacons at that site
            for (BCBeacon beacon : apiSite.getCachedBeacons()) {
                ((BCBeaconInternal)beacon).setSite(apiSite);
            }
        }

        // The sync status is applied to the cached instance even when the result is SKIPPED, so a
        // skipped update can still change status and syncedAt.
        updateSyncStatus(cached, apiSite.getSyncStatus());

        if (newStatus != BCCachingStatus.BC_CACHING_STATUS_SKIPPED) {
            if (newStatus == BCCachingStatus.BC_CACHING_STATUS_SYNCED || newStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                // Only synced outcomes are written to the store; plain CACHED stays in memory.
                getPersistentStore().replaceSite(cached);
            }

            List<LocationListener2> listenerRefs;
            synchronized (listeners) {
                listenerRefs = new ArrayList<LocationListener2>(listeners.values());
            }
            for (LocationListener2 listenerRef : listenerRefs) {
                if (null != listenerRef) {
                    // CACHED_AND_SYNCED sends both onSitesCached and onSitesSynced to each
                    // listener, CACHED only the first and SYNCED only the second.
                    if (newStatus == BCCachingStatus.BC_CACHING_STATUS_CACHED || newStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                        listenerRef.onSitesCached(Arrays.asList(cached));
                    }
                    if (newStatus == BCCachingStatus.BC_CACHING_STATUS_SYNCED || newStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                        listenerRef.onSitesSynced(Arrays.asList(cached));
                    }
                }
            }

            if (null != cacheCallback && (newStatus == BCCachingStatus.BC_CACHING_STATUS_SYNCED || newStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED)) {
                cacheCallback.onSitesSynced(Arrays.asList(cached));
            }
        }
        return newStatus;
    }

    // Beacon-to-Site Matching

    private void syncSitesForBeacons(List<BCBeaconInternal> beacons) {
        // Site IDs already handled in this call; a second beacon for the same site skips the extra
        // syncSite in the cached-site branch.
        List<String> matchedSites = new ArrayList<String>();
        List<BCSiteInternal> cached = new ArrayList<BCSiteInternal>();
        List<BCSiteInternal> restored = new ArrayList<BCSiteInternal>();

        for (BCBeaconInternal beacon : beacons) {
            BCSyncStatus status = beacon.getSyncStatus();
            // Only beacons that are SYNCED or RESTORED are matched; other beacons are ignored.
            if (status == BCSyncStatus.BC_SYNC_STATUS_SYNCED || beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
                if (!StringUtils.isBlank(beacon.getSiteID())) {
                    BCSiteInternal site = getSiteById(beacon.getSiteID());
                    if (site != null) {
                        // Rebinds the beacon to the cached instance when it has no site or one
                        // with a different ID.
                        if (beacon.getSite() == null) {
                            beacon.setSite(site);
                        } else if (!beacon.getSite().getSiteID().equals(site.getSiteID())) {
                            beacon.setSite(site);
                        }

                        if (!matchedSites.contains(beacon.getSiteID()) && site.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                            syncSite(site);
                        }
                    } else {
                        // An unknown site is restored from the store if possible, else a
                        // placeholder is built from the beacon's site ID and name.
                        site = restoreSite(beacon.getSiteID());
                        if (site == null) {
                            site = new BCSiteInternal();
                            site.setSiteID(beacon.getSiteID());
                            site.setName(beacon.getSiteName());
                        } else {
                            restored.add(site);
                        }
                        try {
                            BCInternalDefinitions.BCCachingStatus result = cacheSite(site);
                            // Only a newly cached site is collected, synced and bound to the
                            // beacon; SKIPPED leaves the beacon unbound.
                            if (result == BCCachingStatus.BC_CACHING_STATUS_CACHED || result == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                                cached.add(site);
                                syncSite(site);
                                beacon.setSite(site);
                            }
                        } catch (Exception e) {
                            LogHelper.Logger.error("BCSiteManagerInternal", e.toString());
                        }
                    }
                    matchedSites.add(beacon.getSiteID());
                }
            }
        }

        // This batch onSitesCached goes out after the per-site notifications that cacheSite has
        // already sent.
        if (cached.size() > 0) {
            List<LocationListener2> listenerRefs;
            synchronized (listeners) {
                listenerRefs = new ArrayList<LocationListener2>(listeners.values());
            }
            for (LocationListener2 listenerRef : listenerRefs) {
                if (null != listenerRef) {
                    listenerRef.onSitesCached(cached);
                }
            }
        }

        // Only sites that came from the store are reported as restored.
        if (restored.size() > 0 && cacheCallback != null) {
            cacheCallback.onSitesRestored(restored);
        }
    }

    public void cacheSitesFromSyncResult(BCSiteSyncResult result) {
        List<BCSiteInternal> updates = new ArrayList<BCSiteInternal>();
        List<BCSiteInternal> syncs = new ArrayList<BCSiteInternal>();

        // Results are dropped while discovery is not running.
        if (!ServiceRegistry.getInstance().getApiClient().isDiscovering()) {
            LogHelper.Logger.trace("BCSiteManagerInternal", "cacheSitesFromSyncResult when isDiscoveringBeacons() returns false.");
            return;
        }

        LogHelper.Logger.trace("BCSiteManagerInternal", String.format("Sync result %d with %d sites for siteID: %s", result.getHttpStatusCode(), result.getSites().size(), result.getSiteID()));
        // Any non-200 result returns early; 400, 401, 403, 404 and codes of 500 or above mark the
        // result's site UNAUTHORIZED, for example 503 does, while 429 changes nothing.
        if (result.getHttpStatusCode() != HttpURLConnection.HTTP_OK) {
            if (result.getHttpStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST ||
                    result.getHttpStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ||
                    result.getHttpStatusCode() == HttpURLConnection.HTTP_FORBIDDEN ||
                    result.getHttpStatusCode() == HttpURLConnection.HTTP_NOT_FOUND ||
                    result.getHttpStatusCode() >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                BCSiteInternal site = getSiteById(result.getSiteID());
                if (null != site) {
                    updateSyncStatus(site, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                }
            }
            return;
        }

        BCCachingStatus status;
        for (BCSiteInternal site : result.getSites()) {
            try {
                // A site that throws is logged and skipped so the rest of the result is still
                // cached.
                status = cacheSite(site);
            } catch (Exception e) {
                LogHelper.Logger.error("BCSiteManagerInternal", e.toString());
                continue;
            }

            if ((status == BCCachingStatus.BC_CACHING_STATUS_CACHED || status == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED)) {
                updates.add(site);
            }

            if (status == BCCachingStatus.BC_CACHING_STATUS_SYNCED || status == BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                // The synced list holds the cached instance, while the cached list holds the
                // incoming object.
                BCSiteInternal internal = getSiteById(site.getSiteID());
                syncs.add(internal);
            }
        }

        // Dates are saved only when the result covers the latest state for the whole app.
        if (result.isIncludingLatestForApp()) {
            persistSiteState();
        }

        List<LocationListener2> listenerRefs;
        synchronized (listeners) {
            listenerRefs = new ArrayList<LocationListener2>(listeners.values());
        }
        for (LocationListener2 listenerRef : listenerRefs) {
            if (null != listenerRef) {
                if (updates.size() > 0) {
                    listenerRef.onSitesCached(updates);
                }

                if (syncs.size() > 0) {
                    listenerRef.onSitesSynced(syncs);
                }
            }
        }

        if (cacheCallback != null && syncs.size() > 0) {
            cacheCallback.onSitesSynced(syncs);
        }
    }

    private void updateSyncStatus(BCSiteInternal site, BCSyncStatus status) {
        // True only when the site is RESTORED and the new status is UNAUTHORIZED; such a site is
        // written back to the store below.
        boolean bothUnauthorized = site.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED && status == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED;
        // ACCESS_SYNCED does not replace a status for which isSyncedOrRestored() is true; for
        // example, a SYNCED site stays SYNCED, while any other status is taken as given.
        site.setSyncStatus((site.isSyncedOrRestored() && status == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED) ? site.getSyncStatus() : status);

        // syncedAt is stamped for SYNCED, ACCESS_SYNCED and UNAUTHORIZED, so a failed sync also
        // restarts the expiry interval in isSiteSyncExpired.
        if (status == BCSyncStatus.BC_SYNC_STATUS_SYNCED || status == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED || status == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
            site.setSyncedAt(new Date());
        }

        if (bothUnauthorized) {
            getPersistentStore().replaceSite(site);
        }
    }

    // Proximity Monitoring

    private void addSerialNumbers(String siteID, List<BCBeaconInternal> beacons) {
        // Locks the same map as removeExitedSites so adding and removing serials do not
        // interleave.
        synchronized (serialNumbers) {
            Set<String> serials = getSerialNumbers(siteID);
            for (BCBeaconInternal beacon : beacons) {
                serials.add(beacon.getSerialNumber());
            }
        }
    }

    private void notifySiteExit(BCSiteActivityMonitor activityMonitor, BCSiteInternal site) {
        LogHelper.Logger.trace("BCSiteManagerInternal", "Did EXIT site %s:%s", site.getName(), site.getSiteID());

        // Marks the monitor exited and resumes the scanner paused on entry before any listener
        // runs.
        activityMonitor.exitedSite();
        ValteNorSDKService.resumeScanner();

        List<LocationListener2> listenerRefs;
        synchronized (listeners) {
            listenerRefs = new ArrayList<LocationListener2>(listeners.values());
        }
        for (LocationListener2 listenerRef : listenerRefs) {
            if (null != listenerRef) {
                listenerRef.onSiteExited(site);
            }
        }

        if (cacheCallback != null) {
            cacheCallback.onSiteExited(site);
        }
    }

    public void notifySiteState(BCSite site) {
        BCSiteActivityMonitor activityMonitor = activityMonitors.get(site.getSiteID());
        // Sites that have never been ranged have no monitor and report BC_SITE_STATE_UNKNOWN.
        BCSite.BCSiteState state = BCSite.BCSiteState.BC_SITE_STATE_UNKNOWN;

        if (null != activityMonitor) {
            state = activityMonitor.getSiteState();
        }

        List<LocationListener2> listenerRefs;
        synchronized (listeners) {
            listenerRefs = new ArrayList<LocationListener2>(listeners.values());
        }
        for (LocationListener2 listenerRef : listenerRefs) {
            if (null != listenerRef) {
                listenerRef.onSiteStateChanged(state, site);
            }
        }
    }
}
