/*
 * Keeps an in-memory cache of discovered Bluetooth LE beacons and decides when to ask the server
 * for app-wide, per-site or per-beacon sync data. Beacons live in one map keyed by a random cache
 * id, with four index maps (Bluetooth address, iBeacon key, Eddystone UID, peripheral identifier)
 * pointing into it that must be kept in step. Advertisements enter through handleAdvertisement,
 * which finds, restores or creates a beacon, caches it through cacheDiscoveredBeacon and then runs
 * processBeaconSyncForDevice to queue at most one sync request. Server answers return through
 * handleSyncResult, which merges beacons, marks stale ones unauthorized and persists app and site
 * timestamps. startDiscovering must run first, since most entry points return early while the
 * discovering flag is false, and stopDiscovering wipes every in-memory cache and timestamp.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.valtenor.sdk.BCBeacon.BCSyncStatus;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives settings-change callbacks so the crowd-source flag stays current without re-reading
 * settings on every ranging pass.
 */
class BeaconCacheManager implements SdkConfigurator.ConfigListener {
    /**
     * App-wide sync timestamps; loadCache reads them from store slot 0 under the base site ID and
     * handleSyncResult saves them back there.
     */
    private BeaconTimestamps appSyncState;
    /**
     * Per-beacon timestamps keyed by beacon ID, used by processBeaconSyncForDevice to evaluate
     * each beacon at most once every 30 seconds; loaded from store slot 2.
     */
    private Map<String, BeaconTimestamps> userStates;
    /**
     * Per-site timestamps keyed by site ID, driving the site sync decisions; loaded from and saved
     * to store slot 1.
     */
    private Map<String, BeaconTimestamps> siteStates;
    /**
     * Index from iBeacon key to cache id; an entry here is only meaningful while beaconsByCacheId
     * holds that cache id.
     */
    private Map<String, String> cacheIdsByIBeaconKey;
    /**
     * Index from Bluetooth address to cache id; findCacheId consults it before any other index.
     */
    private Map<String, String> cacheIdsByAddress;
    /**
     * Index from Eddystone UID to cache id; getBeaconByEddystoneUid only reads it for 32-character
     * keys.
     */
    private Map<String, String> cacheIdsByEddystoneUid;
    /**
     * Index from peripheral identifier to cache id; it is filled by handleAdvertisement rather
     * than by cacheDiscoveredBeacon.
     */
    private Map<String, String> cacheIdsByPeripheralId;
    /**
     * Primary beacon store keyed by the random uppercase cache id that cacheDiscoveredBeacon
     * assigns to each newly accepted beacon.
     */
    private Map<String, BCBeaconInternal> beaconsByCacheId;
    /**
     * Regions keyed by identifier; isInMonitoredRegion checks new iBeacon and Eddystone UID
     * beacons against them before caching.
     */
    private Map<String, BCBeaconRegion> monitoredRegions;
    /**
     * Cleared by stopDiscovering together with the other caches.
     */
    private Map<String, Date> lastUpdatedAt;
    private BeaconScanner scanner;
    private DownloadOperationManager syncService;
    private BCBeaconRegionManager regionManager;
    /**
     * Receives each ranged batch at the end of onDidRangeBeacons while discovering is still on.
     */
    private ExitMonitor resultNotifier;
    private BCBeaconRegion defaultRegion;
    private LocalStorageManager cacheStore;
    /**
     * Proximity UUIDs seen in advertisements; getMonitoredIdentifiers reports them alongside the
     * configured ones.
     */
    private Map<String, Boolean> seenAdUuids;
    /**
     * Per peripheral identifier, a map from advertisement type to a map of string statistics;
     * values are typed Object, so updateAdStats casts them back.
     */
    private Map<String, Object> adDataStats;
    /**
     * Listeners keyed by caller-chosen identifier; adding under an existing identifier replaces
     * the earlier listener.
     */
    private Map<String, BeaconListener> listeners;
    /**
     * Set through markCacheReady and markCacheNotReady; region cache changes are ignored while it
     * is false.
     */
    private volatile Boolean cacheReady;
    /**
     * Gate checked by nearly every public entry point; set by startDiscovering and cleared by
     * stopDiscovering.
     */
    private volatile Boolean discovering;
    /**
     * Stays null below API level 18, so each command method checks it before queuing.
     */
    private BeaconCommandManager commandQueue;
    /**
     * Mirror of the crowd-source setting, refreshed in onConfigChanged and read by the ranging
     * listener before attempting crowd-sourced updates.
     */
    private boolean accessSyncEnabled;

    /**
     * Time of the last crowd-sourced settings command, used to space such commands at least three
     * minutes apart.
     */
    private Date  lastCrowdSourceUpdate;


    /**
     * Wires the scanner and region manager to rangingListener and subscribes to settings changes;
     * nothing is scanned or loaded until startDiscovering.
     */
    public BeaconCacheManager() {
        this.cacheReady = false;
        this.discovering = false;
        this.beaconsByCacheId = new ConcurrentHashMap<>();
        this.cacheIdsByIBeaconKey = new ConcurrentHashMap<>();
        this.cacheIdsByAddress = new ConcurrentHashMap<>();
        this.cacheIdsByEddystoneUid = new ConcurrentHashMap<>();
        this.cacheIdsByPeripheralId = new ConcurrentHashMap<>();
        this.monitoredRegions = new ConcurrentHashMap<>();
        this.lastUpdatedAt = new ConcurrentHashMap<>();
        this.siteStates = new ConcurrentHashMap<>();
        this.userStates = new ConcurrentHashMap<>();
        this.appSyncState = new BeaconTimestamps();
        // rangingListener is a field initializer, which Java runs before the constructor body, so
        // it is already non-null when handed to the scanner here.
        this.scanner = new BeaconScanner(this, this.rangingListener);
        this.syncService = ServiceRegistry.getInstance().getLocationStore();
        this.regionManager = ServiceRegistry.getInstance().getBeaconRegionManager();
        this.regionManager.addListener(this.rangingListener);
        this.resultNotifier = ServiceRegistry.getInstance().getScanManager();
        this.seenAdUuids = new ConcurrentHashMap<>();
        this.adDataStats = new ConcurrentHashMap<>();
        this.listeners = new ConcurrentHashMap<>();
        this.accessSyncEnabled = ServiceRegistry.getInstance().getSettingsStore().isCrowdSourceBeaconUpdates();
        ServiceRegistry.getInstance().getSettingsStore().addListener(this);
        // Beacon commands are only supported from API level 18 on; below that every command method
        // returns without queuing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.commandQueue = new BeaconCommandManager();
        }
    }

    /**
     * Replaces the in-memory timestamps with persisted ones; does nothing while the storage
     * service is not yet available.
     */
    private void loadCache() {
        LocalStorageManager cacheStore = getCacheStore();
        if (cacheStore == null) {
            return;
        }
        String baseSiteID = ServiceRegistry.getInstance().getSiteCache().getBaseSiteID();
        // 0: app states, 1: site states, 2: user states
        Map<String,BeaconTimestamps> appStates = cacheStore.loadCacheStates(0);
        // App states are stored per base site ID; when none exists for the current one, the fresh
        // BeaconTimestamps from the constructor stays in place.
        if (appStates.containsKey(baseSiteID)) {
            this.appSyncState = appStates.get(baseSiteID);
        }
        // The whole maps are replaced by what the store returns, dropping any site or beacon state
        // gathered before this call.
        this.siteStates = cacheStore.loadCacheStates(1);
        this.userStates = cacheStore.loadCacheStates(2);
    }

    /**
     * Resets both the in-memory timestamps and the persisted ones, so the next sync decisions
     * treat the app and every site as never synced.
     */
    private void clearCacheState() {
        this.appSyncState = new BeaconTimestamps();
        this.siteStates.clear();
        this.userStates.clear();
        if (getCacheStore() != null) {
            getCacheStore().clearCacheState();
        }
    }

    /**
     * Only runs when the settings ask for an app-state update after a sync result, and only if the
     * BLE scanner instance exists.
     */
    private void triggerSyncService() {
        if (!ServiceRegistry.getInstance().getSettingsStore().isUpdateAppStateWhenSyncResultReturns()) {
            return;
        }
        if (ValteNorSDKService.getBLEScanner() != null) {
            ValteNorSDKService.getBLEScanner().requestState(1);
        }
    }

    /**
     * Access syncs are only considered after at least one regular app sync has stamped syncedAt.
     */
    private boolean hasAppSyncTime() {
        return this.appSyncState.getSyncedAt() != null;
    }

    private boolean isSyncEnabled() {
        return ServiceRegistry.getInstance().getSettingsStore().isCacheAllBeaconsForApp();
    }

    /**
     * Due when an access sync is due and the last access sync is over three days old (3 × 24 × 60
     * × 60 × 1000 = 259,200,000 ms); callers react by queuing access summaries for the app.
     */
    private boolean needsAppFullSync() {
        return this.isAccessSyncDue() && this.appSyncState.isAccessSyncOlderThan(3L * 24L * 60L * 60L * 1000L);
    }

    private boolean needsAppRefresh() {
        return this.isAppRefreshDue();
    }

    /**
     * Restores a persisted beacon by iBeacon key; rows without a beacon ID are discarded, and a
     * hit is marked RESTORED, which leaves syncedAt untouched.
     */
    private BCBeaconInternal restoreBeaconById(String beaconId) {
        BCBeaconInternal beacon = getCacheStore().findBeaconByIBeaconKey(beaconId);
        if (beacon == null || StringUtils.isEmpty(beacon.getBeaconID())) {
            return null;
        }
        this.setBeaconSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
        return beacon;
    }

    /**
     * Same restore path as restoreBeaconById, looked up by Bluetooth address.
     */
    private BCBeaconInternal restoreBeaconByAddress(String macAddress) {
        BCBeaconInternal beacon = getCacheStore().findBeaconByBluetoothAddress(macAddress);
        if (beacon == null || StringUtils.isEmpty(beacon.getBeaconID())) {
            return null;
        }
        this.setBeaconSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
        return beacon;
    }

    /**
     * Same restore path as restoreBeaconById, looked up by Eddystone UID.
     */
    private BCBeaconInternal restoreBeaconByIdentifier(String identifier) {
        BCBeaconInternal beacon = getCacheStore().findBeaconByEddystoneUid(identifier);
        if (beacon == null || StringUtils.isEmpty(beacon.getBeaconID())) {
            return null;
        }
        this.setBeaconSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
        return beacon;
    }

    /**
     * Fetches the storage service lazily once the SDK service context exists; before that it
     * returns null, which is why every caller checks for null.
     */
    private LocalStorageManager getCacheStore() {
        if (this.cacheStore == null && ValteNorSDKService.getServiceContext() != null) {
            this.cacheStore = ServiceRegistry.getInstance().getEventQueue();
        }
        return this.cacheStore;
    }

    private boolean isCacheReady() {
        synchronized (this.cacheReady) {
            return this.cacheReady;
        }
    }

    /**
     * Built once on first use; the fixed UUID also appears in getMonitoredIdentifiers, so both
     * places must change together.
     */
    private BCBeaconRegion getDefaultRegion() {
        if (this.defaultRegion == null) {
            this.defaultRegion = new BCBeaconRegion("61687109-905F-4436-91F8-E602F514C96D", "com.valtenor.ValteNor");
            this.defaultRegion.setNamespaceID("61687109E602F514C96D");
        }
        return this.defaultRegion;
    }

    /**
     * Monitoring only means registering a region in monitoredRegions; no scanning starts here.
     */
    public void startMonitoring() {
        startRegionMonitoring(getDefaultRegion());
    }

    public void stopMonitoring() {
        this.stopRegionMonitoring(getDefaultRegion());
    }

    public void markCacheReady() {
        this.setCacheReady(true);
    }

    public void markCacheNotReady() {
        this.setCacheReady(false);
    }
    /**
     * Returns a snapshot copy so callers can iterate while the concurrent map changes underneath.
     */
    public List<BCBeaconInternal> getAllBeacons() {
        return new ArrayList<>(this.beaconsByCacheId.values());
    }

    /**
     * Deletes each beacon from persistent storage before removing it from the in-memory indexes,
     * then resets all sync timestamps and the separate beacon cache.
     */
    public void clearAllBeacons() {
        for (BCBeaconInternal beacon : getAllBeacons()) {
            if (this.getCacheStore() != null) {
                this.getCacheStore().deleteBeacon(beacon);
            }
            this.removeFromCache(beacon);
        }
        this.clearCacheState();
        ServiceRegistry.getInstance().getBeaconCache().clearCache();
    }

    public void startCommandQueue() {
        if (this.commandQueue == null) { return; }
        this.commandQueue.start();
    }

    /**
     * Pausing and stopping both end in commandQueue.stop.
     */
    public void pauseCommandQueue() {
        if (this.commandQueue == null) { return; }
        this.commandQueue.stop();
    }

    public void stopCommandQueue() {
        if (this.commandQueue == null) { return; }
        this.commandQueue.stop();
    }

    /**
     * True after a first app sync when access was never synced or the last access sync is over
     * three hours old (10,800,000 ms); for example an access sync four hours ago makes it true.
     */
    public boolean isAccessSyncDue() {
        return this.hasAppSyncTime() && (this.appSyncState.getAccessSyncedAt() == null || this.appSyncState.isAccessSyncOlderThan(3L * 60L * 60L * 1000L));
    }

    /**
     * Only meaningful when caching all beacons for the app is enabled; then true once the last
     * full sync is over three hours old.
     */
    public boolean isAppSyncStale() {
        return this.isSyncEnabled() && this.appSyncState.isFullSyncOlderThan(3L * 60L * 60L * 1000L);
    }

    /**
     * Adds the configured refresh interval: a stale app whose last sync is still newer than that
     * interval is not refreshed yet.
     */
    public boolean isAppRefreshDue() {
        long intervalMillis = ServiceRegistry.getInstance().getSettingsStore().getCacheRefreshIntervalMillis();
        return this.isAppSyncStale() && this.appSyncState.isSyncOlderThan(intervalMillis);
    }

    /**
     * True when caching all beacons is enabled and the last full sync is over seven days old
     * (604,800,000 ms).
     */
    public boolean isAppFullSyncDue() {
        return this.isAppSyncStale() && this.appSyncState.isFullSyncOlderThan(7L * 24L * 60L * 60L * 1000L);
    }

    /**
     * Queues an incremental app sync that only asks for beacons modified since the last recorded
     * modification time.
     */
    public void refreshCacheIfNeeded() {
        if (this.needsAppRefresh()) {
            this.syncService.queueCacheAllBeaconsForAppSince(this.appSyncState.getLastModifiedAt());
        }
    }

    public Date getLastAppSync() {
        return this.appSyncState.getSyncedAt();
    }

    @Override
    public void onConfigChanged() {
        this.accessSyncEnabled = ServiceRegistry.getInstance().getSettingsStore().isCrowdSourceBeaconUpdates();
    }

    /**
     * check if Bluetooth is on
     * @return true if Bluetooth is on
     */
    public boolean isBluetoothEnabled() {
        // A device without a Bluetooth adapter counts as disabled.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null == btAdapter) {
            return false;
        }
        return btAdapter.isEnabled();
    }



    /**
     * The argument is used as a site ID; an app-level sync, when one is due, takes precedence and
     * the site is not looked at.
     */
    public void requestBeaconSync(String id_beacon) {
        if (StringUtils.isEmpty(id_beacon)) { return; }

        if (this.performScheduledSync(false)) { return; }

        this.syncSiteIfNeeded(id_beacon, false);
    }

    /**
     * Removes, from memory only, every cached beacon whose site matches the argument; persisted
     * rows stay.
     */
    public void discardBeacon(String id_beacon) {
        if (StringUtils.isEmpty(id_beacon)) { return; }
        this.removeBeacons(ListFilters.filterBySiteId(this.getAllBeacons(), id_beacon));
    }

    /**
     * Guards against repeating access syncs: an unknown site may sync, a fully synced site may
     * sync, and otherwise the last access sync must be over 30 seconds old.
     */
    public boolean canSyncSite(String id_site) {
        BeaconTimestamps siteState = this.siteStates.get(id_site);
        if (siteState == null) { return true; }
        return siteState.getFullSyncedAt() != null || siteState.isAccessSyncOlderThan(30L * 1000L);
    }

    /**
     * An unknown site is due; otherwise due once the last full sync is over three hours old.
     */
    public boolean isSiteSyncDue(String id_site) {
        BeaconTimestamps siteState = this.siteStates.get(id_site);
        if (siteState == null) { return true; }
        return siteState.isFullSyncOlderThan(3L * 60L * 60L * 1000L);
    }

    /**
     * An unknown site is due; otherwise due once the last sync is over 30 seconds old.
     */
    public boolean isSiteRefreshDue(String id_site) {
        BeaconTimestamps siteState = this.siteStates.get(id_site);
        if (siteState == null) { return true; }
        return siteState.isSyncOlderThan(30L * 1000L);
    }

    private void setCacheReady(boolean value) {
        synchronized (this.cacheReady) {
            this.cacheReady = value;
        }
    }

    private void setDiscovering(boolean value) {
        synchronized (this.discovering) {
            this.discovering = value;
        }
    }

    /**
     * Returns null for an empty beacon ID, in which case processBeaconSyncForDevice applies no
     * per-beacon throttling.
     */
    private BeaconTimestamps getOrCreateBeaconState(String id_beacon) {
        if (StringUtils.isEmpty(id_beacon)) { return null; }

        BeaconTimestamps beaconState = this.userStates.get(id_beacon);
        if (beaconState == null) {
            beaconState = new BeaconTimestamps();
            this.userStates.put(id_beacon, beaconState);
        }

        return beaconState;
    }

    /**
     * Creates and registers an empty state on first use so handleSyncResult can fill in timestamps
     * for a site it has not seen before.
     */
    private BeaconTimestamps getOrCreateSiteState(String id_site) {
        if (StringUtils.isEmpty(id_site)) { return null; }

        BeaconTimestamps siteState = this.siteStates.get(id_site);
        if (siteState == null) {
            siteState = new BeaconTimestamps();
            this.siteStates.put(id_site, siteState);
        }

        return siteState;
    }

    /**
     * Unknown sites always qualify; known sites need canSyncSite to pass and an access sync older
     * than three days.
     */
    private boolean needsSiteFullSync(String id_site) {
        BeaconTimestamps siteState = this.siteStates.get(id_site);
        if (siteState == null) { return true; }
        if (!this.canSyncSite(id_site)) { return false; }

        return siteState.isAccessSyncOlderThan(3L * 24L * 60L * 60L * 1000L);
    }

    /**
     * Requires both the 30-second site refresh window and the configured refresh interval to have
     * passed, so the longer of the two wins; for a 60,000 ms interval a sync 45 seconds old does
     * not qualify.
     */
    private boolean needsSiteAccessSync(String id_site) {
        BeaconTimestamps siteState = this.siteStates.get(id_site);
        if (siteState == null) { return true; }

        if (!this.isSiteRefreshDue(id_site)) { return  false; }

        long refresh = ServiceRegistry.getInstance().getSettingsStore().getCacheRefreshIntervalMillis();
        return siteState.isSyncOlderThan(refresh);
    }

    /**
     * Clears every in-memory cache and timestamp but leaves monitored regions, listeners and
     * persisted data; the persisted timestamps come back through loadCache on the next start.
     */
    public void stopDiscovering() {
        if (!this.isDiscovering()) { return; }
        this.setDiscovering(false);
        this.scanner.stop();
        this.beaconsByCacheId.clear();
        this.cacheIdsByIBeaconKey.clear();
        this.cacheIdsByAddress.clear();
        this.cacheIdsByEddystoneUid.clear();
        this.cacheIdsByPeripheralId.clear();
        this.siteStates.clear();
        this.userStates.clear();
        this.appSyncState = new BeaconTimestamps();
        this.lastUpdatedAt.clear();
        this.seenAdUuids.clear();
        this.adDataStats.clear();
        this.setDiscovering(false);
        LogHelper.Logger.warn("BCBeaconManagerInternal", "Stopped discovering beacons.");
        for (BeaconListener listener : this.listeners.values()) {
            listener.onDidStopDiscovering();
        }
    }

    public Set<String> getMonitoredIdentifiers() {
        // The default region UUID and every proximity UUID seen in advertisements are added to the
        // region manager's UUIDs.
        Set<String> identifiers = ServiceRegistry.getInstance().getBeaconRegionManager().getProximityUUIDs();
        identifiers.add("61687109-905F-4436-91F8-E602F514C96D");
        identifiers.addAll(this.seenAdUuids.keySet());
        return identifiers;
    }

    /**
     * Both checks must pass, so in practice the full sync has to be over seven days old.
     */
    private boolean needsSiteWeeklySync(String id_site) {
        BeaconTimestamps siteState = this.siteStates.get(id_site);
        if (siteState == null) { return true; }
        if (!this.isSiteSyncDue(id_site)) { return false; }

        return siteState.isFullSyncOlderThan(7L * 24L * 60L * 60L * 1000L);
    }

    public BCBeaconInternal getBeaconByEddystoneUid(String eddystoneUid) {
        if (StringUtils.isEmpty(eddystoneUid)) {
            return null;
        }

        // Any UID whose length is not 32 characters is not looked up and yields null.
        if (eddystoneUid.length() == 32) {
            String cacheId = this.cacheIdsByEddystoneUid.get(eddystoneUid);
            if (cacheId != null) {
                return this.beaconsByCacheId.get(cacheId);
            }
        }
    return null;
    }

    public void startScanner() {
        this.scanner.start();
    }

    public void stopScanner() {
        this.scanner.stop();
    }

    /**
     * Re-evaluates beacons whose status is SYNCED, ACCESS_SYNCED or RESTORED against their
     * ownership rules; any other status is left alone.
     */
    private void updateSyncStatus(BCBeaconInternal beacon) {
        if ( (beacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_SYNCED)
                && (beacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED)
                && (beacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_RESTORED) ) {
            return;
        }

        BCNetworkAccess networkAccess = beacon.getNetworkAccess();
        // Without network access data a previously authorized beacon falls back to NOT_SYNCED.
        if ( (networkAccess == null) && (beacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) ) {
            LogHelper.Logger.trace("BCBeaconManagerInternal", "updateBeacon(beacon, BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED)");
            setBeaconSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED);
            return;
        }
        if (networkAccess == null || networkAccess.getOwnerShip() == null) {
            return;
        }
        // Ownership ids 0, 2 and 3 have rules here; id 1 and any other id leave the status
        // unchanged.
        switch (networkAccess.getOwnerShip().getId()) {
            case 0:
                // Ownership 0: a beacon never synced becomes NOT_SYNCED, and one that has been
                // synced becomes UNAUTHORIZED.
                if (beacon.getSyncedAt() == null) {
                    if (beacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED) {
                        setBeaconSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_NOT_SYNCED);
                    }
                    break;
                }
                if (beacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
                    setBeaconSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                    break;
                }
                break;
            case 2: {
                // Ownership 2 uses the server-supplied revalidation window, or three days when it
                // is zero or negative; for example 86,400 seconds gives 86,400,000 ms, so a beacon
                // synced 25 hours ago expires.
                long maxRevalidationMillis = networkAccess.getMaxSecondsBeforeRevalidation() * 1000L;
                if (maxRevalidationMillis <= 0L) {
                    maxRevalidationMillis = 3L * 24L * 60L * 60L * 1000L;
                }
                Date endsAt = networkAccess.getEndsAt();
                // An access end date in the past expires the beacon before the revalidation window
                // is considered.
                if (endsAt != null &&
                        (System.currentTimeMillis() - endsAt.getTime() > 0 )) {
                    setBeaconSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                } else if (System.currentTimeMillis() - beacon.getSyncedAt().getTime() > maxRevalidationMillis) {
                    setBeaconSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                }
                break;
            }
            case 3:
                if (beacon.getSyncedAt() == null) {
                    break;
                }

                // Ownership 3 expires three days after the last sync.
                if (System.currentTimeMillis() - beacon.getSyncedAt().getTime() > 3L * 24L * 60L * 60L * 1000L) {
                    setBeaconSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_EXPIRED);
                }
                break;
        }

    }


    /**
     * Works through each identifier of the given beacon and removes both the index entry and the
     * beacon stored under that entry's cache id, which can be a different object sharing that
     * identifier; persistent storage is untouched.
     */
    private void removeFromCache(BCBeaconInternal beacon) {
        if (beacon == null) {
            return;
        }

        // if we have another cached beacon with the same uuid/major/minor, remove that too.
        String iBeaconKey = beacon.getIBeaconKey();
        if (!StringUtils.isEmpty(iBeaconKey)) {
            String iBeaconCacheId = this.cacheIdsByIBeaconKey.get(iBeaconKey);
            if (iBeaconCacheId != null) {
                this.cacheIdsByIBeaconKey.remove(iBeaconKey);
                this.beaconsByCacheId.remove(iBeaconCacheId);
            }
        }

        // if we have another cached beacon with the same address, remove that too.
        String macAddress = beacon.getBluetoothAddress();
        if (!StringUtils.isEmpty(macAddress)) {
            String macAddressCacheId = this.cacheIdsByAddress.get(macAddress);
            if (macAddressCacheId != null) {
                this.cacheIdsByAddress.remove(macAddress);
                this.beaconsByCacheId.remove(macAddressCacheId);
            }
        }

        // if we have another cached beacon with the same eddystone uid remove that too.
        if (beacon.getEddystone() != null) {
            if (!StringUtils.isEmpty(beacon.getEddystone().getUid())) {
                String eddystoneUidCacheId = this.cacheIdsByEddystoneUid.get(beacon.getEddystone().getUid());
                if (eddystoneUidCacheId != null) {
                    this.cacheIdsByEddystoneUid.remove(beacon.getEddystone().getUid());
                    this.beaconsByCacheId.remove(eddystoneUidCacheId);
                }
            }
        }


        // if we have another cached beacon with the same peripheral Identifier, remove that too.

        if (!StringUtils.isEmpty(beacon.getPeripheralIdentifier())) {
            String peripheralId = this.cacheIdsByPeripheralId.get(beacon.getPeripheralIdentifier());
            if (peripheralId != null) {
                this.cacheIdsByPeripheralId.remove(beacon.getPeripheralIdentifier());
                this.beaconsByCacheId.remove(peripheralId);
            }
        }

    }

    /**
     * Without the filter flag an already cached beacon is only refreshed when the incoming copy is
     * SYNCED.
     */
    private BCInternalDefinitions.BCCachingStatus cacheBeacon(BCBeaconInternal beacon) {
        return cacheDiscoveredBeacon(beacon, false);
    }

    public boolean isDiscovering() {
        synchronized (this.discovering) {
            return this.discovering;
        }
    }

    /**
     * A second call while discovering does nothing. The scanner only starts when Bluetooth is on,
     * and the persisted timestamps are loaded before the flag opens the other entry points.
     */
    public void startDiscovering() {
        if (this.isDiscovering()) { return; }
        LogHelper.Logger.warn("BCBeaconManagerInternal", "startDiscoveringBeacons");
        if (this.isBluetoothEnabled()) {
            this.scanner.start();
        }
        this.loadCache();
        this.setDiscovering(true);
        // On start, an app whose access sync is over three days old immediately queues access
        // summaries.
        if (this.needsAppFullSync()) {
            this.syncService.queueCacheAllBeaconAccessSummariesForApp();
        }
    }

    public BCBeaconInternal getBeaconByIBeaconKey(String iBeaconKey) {
        if (StringUtils.isEmpty(iBeaconKey)) {
            return null;
        }
        String iBeaconCacheId = this.cacheIdsByIBeaconKey.get(iBeaconKey);
        if (iBeaconCacheId != null){
            return this.beaconsByCacheId.get(iBeaconCacheId);
        }
        return null;
    }

    /**
     * Decides whether an authorized beacon should trigger an access sync ahead of schedule, based
     * on its ownership id and the time since its last sync; missing data means no.
     */
    private boolean needsForcedSync(BCBeaconInternal beacon) {
        if (beacon == null ||
                beacon.getSyncedAt() == null ||
                beacon.getSyncStatus() == null||
                beacon.getNetworkAccess() == null) {
            return false;
        }
        BCSyncStatus syncStatus = beacon.getSyncStatus();
        if (syncStatus != BCSyncStatus.BC_SYNC_STATUS_SYNCED
                && syncStatus != BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED
                && syncStatus != BCSyncStatus.BC_SYNC_STATUS_RESTORED)  {
            return false;
        }

        BCNetworkAccess networkAccess = beacon.getNetworkAccess();
        if (networkAccess == null ) {
            return false;
        }

        if (beacon.getSyncedAt() == null) {
            return false;
        }

        long deltaT = System.currentTimeMillis() - beacon.getSyncedAt().getTime();
        BCNetworkAccessOwnerShip ownerShip = networkAccess.getOwnerShip();

        if (ownerShip == null) {
            return false;
        }

        switch (ownerShip.getId()) {
            case 1:
                // Ownership 1: forced after three days.
                if (deltaT > 3L * 24L * 60L * 60L * 1000L) {
                    return true;
                }
                break;
            case 2:
                // Ownership 2: forced after half the revalidation window, and windows of 30
                // seconds or less are replaced by three days; for example 7,200 seconds gives
                // 7,200,000 ms, forced after 3,600,000 ms (one hour).
                long maxRevalidationMillis = networkAccess.getMaxSecondsBeforeRevalidation() * 1000L;
                if (maxRevalidationMillis <= 30L * 1000L) {
                    maxRevalidationMillis = 3L * 24L * 60L * 60L * 1000L;
                }
                if (deltaT > maxRevalidationMillis / 2) {
                    return true;
                }
                break;
            case 3:
                // Ownership 3: forced after half of three days, that is 129,600,000 ms (36 hours).
                if (deltaT > ((3L * 24L * 60L * 60L * 1000L) / 2)) {
                    return true;
                }
                break;
        }

        return false;

    }

    /**
     * Runs after each handled advertisement and queues at most one sync request, trying app, then
     * site, then the single beacon, so a due app sync hides site and beacon needs on that pass.
     */
    private void processBeaconSyncForDevice(BCBeaconInternal beacon) {
        if (beacon == null) { return; }

        BeaconTimestamps beaconState = getOrCreateBeaconState(beacon.getBeaconID());

        // ignore if there is a userState object and userstate does not require a refresh
        if (beaconState != null && !beaconState.isCheckOlderThan(30L * 1000L)) {
            return;
        }

        // An unauthorized beacon whose last sync stamp is under three hours old is not re-checked.
        if ( (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) && ((beacon.getSyncedAt() != null) && (System.currentTimeMillis() - beacon.getSyncedAt().getTime() <= 3L * 60L * 60L * 1000L))){
            return;
        }

        // Status has to be brought up to date first, because needsForcedSync and
        // syncBeaconIfNeeded both branch on it.
        updateSyncStatus(beacon);


        boolean forceAccessSync = this.needsForcedSync(beacon);
        if (forceAccessSync) {
            LogHelper.Logger.trace("BCBeaconManagerInternal", "shouldForceAccessSyncForBeacon:%s,beacon id:%s,sn:%s",
                   forceAccessSync,beacon.getBeaconID(),beacon.getSerialNumber());

        }


        if (this.performScheduledSync(forceAccessSync)) {
            return;
        }

        if (this.syncSiteIfNeeded(beacon.getSiteID(), forceAccessSync)) {
            return;
        }

        if (this.syncBeaconIfNeeded(beacon, forceAccessSync)) {
            return;
        }

        // checkedAt is only stamped when nothing was queued, so a beacon that triggered a request
        // is re-evaluated on its next advertisement rather than after 30 seconds.
        if (beaconState != null) {
            beaconState.setCheckedAt(new Date());
        }
    }

    public void addBeaconListener(String identifier, BeaconListener value) {
        // Listeners with an empty identifier are silently ignored.
        if(StringUtils.isEmpty(identifier)) {
            return;
        }

        this.listeners.put(identifier, value);
    }

    public void removeBeaconListener(String identifier) {
        this.listeners.remove(identifier);
    }

    /**
     * Returns the cached instance, which may be a different object from the argument that only
     * shares an identifier with it.
     */
    public BCBeaconInternal getCachedBeacon(BCBeaconInternal beacon) {
        if (beacon == null) {
            return null;
        }
        String cacheId = this.findCacheId(beacon);
        if (!StringUtils.isEmpty(cacheId)) {
            return this.beaconsByCacheId.get(cacheId);
        } else {
            return null;
        }
    }

    public BCBeaconInternal getBeaconById(String cacheId) {
        if (StringUtils.isEmpty(cacheId)) {
            return null;
        }

        return this.beaconsByCacheId.get(cacheId);
    }

    /**
     * A null filter returns every cached beacon; either way the result is a new list sorted by
     * accuracy.
     */
    public List<BCBeaconInternal> findBeacons(BCPredicate<BCBeaconInternal> filter) {
        List<BCBeaconInternal> targets;
        if (filter == null) {
            targets = this.getAllBeacons();
        } else {
            targets = ListFilters.filter(this.getAllBeacons(), filter);
        }

        ListFilters.sortBeaconsByAccuracy(targets, true);
        return targets;
    }

    /**
     * Tries the indexes in a fixed order, Bluetooth address, iBeacon key, Eddystone UID,
     * peripheral identifier, and the first hit wins even if a later identifier maps elsewhere.
     */
    public String findCacheId(BCBeaconInternal beacon) {
        if (beacon == null) {
            return null;
        }

        String cacheId = null;

        if (!StringUtils.isEmpty(beacon.getBluetoothAddress())) {
            cacheId = this.cacheIdsByAddress.get(beacon.getBluetoothAddress());
        }

        if (StringUtils.isEmpty(cacheId) && !StringUtils.isEmpty(beacon.getIBeaconKey())) {
            cacheId = this.cacheIdsByIBeaconKey.get(beacon.getIBeaconKey());
        }

        if (StringUtils.isEmpty(cacheId) && beacon.getEddystone() != null && !StringUtils.isEmpty(beacon.getEddystone().getUid())) {
            cacheId = this.cacheIdsByEddystoneUid.get(beacon.getEddystone().getUid());
        }

        if (StringUtils.isEmpty(cacheId) && !StringUtils.isEmpty(beacon.getPeripheralIdentifier())) {
            cacheId = this.cacheIdsByPeripheralId.get(beacon.getPeripheralIdentifier());
        }

        return cacheId;
    }

    /**
     * Sends a crowd-sourced settings update to the first nearby cached beacon that needs one,
     * at most once every three minutes and only while the command queue is idle.
     */
    private void  checkCrowdSourceUpdate(List<BCBeaconInternal> scanned) {
        // A command already in progress blocks any new crowd-sourced update.
        if(commandQueue.hasCurrentCommand()) {
            return;
        }

        Date updateTime = new Date();

        // Three minutes is 180,000 ms; a command sent 2.5 minutes ago (150,000 ms) blocks this
        // pass.
        if(lastCrowdSourceUpdate != null &&
                (updateTime.getTime() - lastCrowdSourceUpdate.getTime() < 3 * 60 * 1000)) {
            return;
        }



        for(BCBeaconInternal beacon : scanned) {
            BCBeaconInternal cacheBeacon = getCachedBeacon(beacon);
            // Only beacons already cached with a known, non-unauthorized, non-expired status, an
            // RSSI above -80 and a pending crowd-sourced version qualify; the scanned copy, not
            // the cached one, is passed on to the command.
            if(cacheBeacon != null
                    && !(cacheBeacon.getSyncStatus() == null)
                    && !(cacheBeacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED)
                    && !(cacheBeacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_EXPIRED)
                    && beacon.getRSSI() !=null && beacon.getRSSI() > -80
                    && cacheBeacon.shouldUpdateVersionCrowdSourced(true)
                    ) {
                this.updateBeaconSettings(beacon, (BCBeaconCommandCallback) null);
                lastCrowdSourceUpdate = updateTime;
                LogHelper.Logger.trace("BCBeaconManagerInternal", "crowd_source_update:%s, ver:%s", cacheBeacon.getSerialNumber(), cacheBeacon.getPendingVersion());
                // The loop stops at the first qualifying beacon, so each call sends at most one
                // command.
                break;
            }
        }
    }


    /**
     * Applies a server sync answer; results arriving after stopDiscovering are dropped.
     */
    public void handleSyncResult(BeaconUpdateInfo result) {

        if (!isDiscovering()) {
            LogHelper.Logger.trace("BCBeaconManagerInternal", "beacon manager is not discovering beacons.1");
            return;
        }

        List<BCBeaconInternal> cached = new ArrayList<>();
        List<BCBeaconInternal> synced = new ArrayList<>();


        LogHelper.Logger.trace("BCBeaconManagerInternal","Sync result %d with access:%b %d beacons for SiteID:%s identifier:%s id_type:%s",
                result.getStatusCode(), result.isAccessSync(), result.getBeacons().size(), result.getSiteID(),result.getIdentifier(),result.getIdentifierType());

        // Non-200 answers never merge beacons; only 400, 401, 403, 404 and 5xx mark beacons
        // unauthorized, and any other code is ignored.
        if (result.getStatusCode() != 200) {
            if (result.getStatusCode() == 400 || result.getStatusCode() == 401 || result.getStatusCode() == 403
                    || result.getStatusCode() == 404 || result.getStatusCode() >= 500) {
                List<BCBeaconInternal> beaconsToInvalidate = new ArrayList<>();
                // An identifier-based request invalidates the single matching beacon, while a site
                // request invalidates every cached beacon of that site.
                if (result.getIdentifierType() != null) {
                    // retrieve beacons by identifier and set them to be unauthorized
                    if (BCBeaconUpdates.BCBeaconIdentifierType.BLUETOOTH_ADDRESS == result.getIdentifierType()) {
                      BCBeaconInternal beacon = getBeaconByAddress(result.getIdentifier());
                        if (beacon != null) {
                            beaconsToInvalidate.add(beacon);
                        }
                    } else if (BCBeaconUpdates.BCBeaconIdentifierType.IBEACON_KEY == result.getIdentifierType()) {
                        BCBeaconInternal beacon = getBeaconByIBeaconKey(result.getIdentifier());
                        if (beacon != null) {
                            beaconsToInvalidate.add(beacon);
                        }
                    } else if (BCBeaconUpdates.BCBeaconIdentifierType.EDDYSTONE_UID == result.getIdentifierType()) {
                        BCBeaconInternal beacon = getBeaconByEddystoneUid(result.getIdentifier());
                        if (beacon != null) {
                            beaconsToInvalidate.add(beacon);
                        }
                    }
                } else if (!StringUtils.isEmpty(result.getSiteID())) {
                    beaconsToInvalidate.addAll(ListFilters.filterBySiteId(this.getAllBeacons(), result.getSiteID()));
                }
                for (BCBeaconInternal beacon : beaconsToInvalidate) {
                    setBeaconSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                }
            }
            return;
        }

        // The flag is cleared after triggering so the same result does not trigger a second state
        // update.
        if (result.isStateUpdateRequested()) {
            this.triggerSyncService();
            // consume the state update flag
            result.setNeedsUpdate(false);
        }
        for (BCBeaconInternal resultBeacon : result.getBeacons()) {
            // The filter flag is true so beacons already in the cache get their API properties
            // refreshed from the answer.
            BCInternalDefinitions.BCCachingStatus cachingStatus = this.cacheDiscoveredBeacon(resultBeacon,true);
            if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED) {
                cached.add(resultBeacon);
            } else if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                cached.add(resultBeacon);
                synced.add(resultBeacon);
            } else if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED) {
                // For a SYNCED result listeners receive the cached instance, since the response
                // object was not stored.
                BCBeaconInternal cachedBeacon = this.getCachedBeacon(resultBeacon);
                if (cachedBeacon != null) {
                    synced.add(cachedBeacon);
                }
            }
        }

        boolean needSave = false;
        Date now = new Date();
        boolean isSiteSync = !StringUtils.isEmpty(result.getSiteID());
        Map<String, List<BCBeaconInternal>> syncedBeaconsPerSite = new HashMap<>();
        if (isSiteSync) {
            syncedBeaconsPerSite.put(result.getSiteID(), new ArrayList<>());
        }
        // count the recently synced beacons and group them by site; stale ones become unauthorized
        int appBeaconsCount = 0;
        // Only full answers (no modifiedSince) for the app or without a site run this sweep;
        // merged beacons just got syncedAt set, so they count as fresh, while any beacon not
        // synced in the last three hours becomes unauthorized.
        if(result.getModifiedSince() == null &&
                (result.isAppSync() || !isSiteSync)) {
            for (BCBeaconInternal beacon : this.getAllBeacons()) {
                BCNetworkAccess networkAccess = beacon.getNetworkAccess();
                if(networkAccess == null) {
                    continue;
                }

                BCNetworkAccessOwnerShip ownerShip = networkAccess.getOwnerShip();
                if(ownerShip == null) {
                    continue;
                }

                int ownershipType = ownerShip.getId();


                // For a site answer only beacons of that site are swept.
                if (isSiteSync && result.getSiteID() != null && !result.getSiteID().equals(beacon.getSiteID())) {
                    continue;
                }
                // App-wide answers leave ownership-3 beacons out of both the sweep and the counts.
                if (result.isAppSync() && ownershipType == 3) {
                    continue;
                }

                if ((beacon.getSyncedAt()) == null || System.currentTimeMillis() - beacon.getSyncedAt().getTime() > 3L * 60L * 60L * 1000L) {
                    if ((beacon.getSyncStatus() != null) && (beacon.getSyncStatus() != BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED)) {
                        setBeaconSyncStatus(beacon, BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                    }
                } else {
                    appBeaconsCount++;
                    if (beacon.getSiteID() != null) {
                        List<BCBeaconInternal> siteBeacons = syncedBeaconsPerSite.get(beacon.getSiteID());
                        if (siteBeacons == null) {
                            siteBeacons = new ArrayList<>();
                            syncedBeaconsPerSite.put(beacon.getSiteID(), siteBeacons);
                        }
                        siteBeacons.add(beacon);
                    }
                }
            }
        }

        if (result.isAppSync()) {
            if (appBeaconsCount > 0) {
                this.appSyncState.setBeaconCount(appBeaconsCount);
                needSave = true;
            }

            // An access sync only moves accessSyncedAt; a regular sync stamps syncedAt and the
            // newest modification time, and a full one also stamps fullSyncedAt and
            // accessSyncedAt.
            if (result.isAccessSync()) {
                this.appSyncState.setAccessSyncedAt(now);
                needSave = true;
            } else {
                this.appSyncState.setSyncedAt(now);
                Date latestModifiedAt = this.getLatestModifiedAt(result.getBeacons());
                if (latestModifiedAt != null) {
                    this.appSyncState.setLastModifiedAt(latestModifiedAt);
                    needSave = true;
                }
                if (result.getModifiedSince() == null) {
                    this.appSyncState.setFullSyncedAt(now);
                    this.appSyncState.setAccessSyncedAt(now);
                    needSave = true;
                } else if (latestModifiedAt != null) {
                    this.appSyncState.setLastModifiedAt(latestModifiedAt);
                    needSave = true;
                }
            }
            if (needSave && this.getCacheStore() != null) {
                Map<String, BeaconTimestamps> stateToSave = new HashMap<>();
                // App timestamps are persisted in slot 0 under the base site ID, matching how
                // loadCache reads them.
                stateToSave.put(ServiceRegistry.getInstance().getSiteCache().getBaseSiteID(), this.appSyncState);
                if (getCacheStore() != null) {
                    getCacheStore().saveCacheStates(stateToSave, 0);
                }
            }
        }

        needSave = false;
        // A site answer seeds its own site with an empty list, so its timestamps advance with a
        // count of 0 even when no beacon was grouped under it.
        for (String siteID : syncedBeaconsPerSite.keySet()) {
            List<BCBeaconInternal> siteBeacons = syncedBeaconsPerSite.get(siteID);
            BeaconTimestamps siteState = this.getOrCreateSiteState(siteID);
            siteState.setBeaconCount(siteBeacons.size());

            if (result.isAccessSync()) {
                siteState.setAccessSyncedAt(now);
            } else {
                siteState.setSyncedAt(now);
                Date latestModifiedAt = this.getLatestModifiedAt(siteBeacons);
                LogHelper.Logger.trace("BCBeaconManagerInternal","site: %s, latest modified at:%s", siteID, latestModifiedAt == null ? "null" : latestModifiedAt.toString());
                if (latestModifiedAt != null) {
                    siteState.setLastModifiedAt(latestModifiedAt);
                }
                if (result.getModifiedSince() == null) {
                    siteState.setFullSyncedAt(now);
                    siteState.setAccessSyncedAt(now);
                } else if (latestModifiedAt != null) {
                    siteState.setLastModifiedAt(latestModifiedAt);
                }
            }

            needSave = true;
        }

        // The whole site map is written to slot 1, not only the sites touched here.
        if (needSave && this.getCacheStore() != null) {
            this.getCacheStore().saveCacheStates(this.siteStates, 1);
        }

        // Listeners get both lists on every successful answer, including empty ones.
        for (BeaconListener listener : this.listeners.values()) {
            listener.onDidCacheBeacons(cached);
            listener.onDidSyncBeacons(synced);
        }

    }

    /**
     * Stops monitoring each region whose identifier is absent from the new list, including the
     * default region when that list lacks its identifier.
     */
    private void  removeStaleRegions( List<BCBeaconRegion> newRegions) {
        if(this.monitoredRegions == null || this.monitoredRegions.size() == 0) {
            return;
        }

        List<BCBeaconRegion> regionsToRemove = new ArrayList<>();
        for(BCBeaconRegion region : this.monitoredRegions.values()) {
            if(ListFilters.filterByRegionIdentifier(newRegions, region.getIdentifier()).size() == 0) {
                regionsToRemove.add(region);
            }
        }

        if(regionsToRemove.size() > 0) {
            for(BCBeaconRegion region : regionsToRemove) {
                this.stopRegionMonitoring(region);
            }

        }

    }


    public BCBeaconInternal getBeaconByAddress(String macAddress) {
        if (StringUtils.isEmpty(macAddress)) {
            return null;
        }
        String cacheId = this.cacheIdsByAddress.get(macAddress);
        if (cacheId != null) {
            return this.beaconsByCacheId.get(cacheId);
        }
        return null;
    }

    /**
     * Decides whether a newly seen beacon may be cached; only Apple iBeacons and Eddystone UID
     * beacons are matched against regions and every other kind passes.
     */
    private boolean isInMonitoredRegion(BCBeaconInternal beacon) {
        if (beacon == null) {
            return false;
        }
        if (this.monitoredRegions == null) {
            LogHelper.Logger.trace("BCBeaconManagerInternal", "mMonitoredRegions is null");
            return false;
        }
        BeaconUtils.RegionMatcher matcher;
        if (beacon.isAppleIBeacon()) {
            matcher = BeaconUtils.generalMatcher;
        } else if (beacon.isEddystoneUID()) {
            matcher = BeaconUtils.eddystoneMatcher;
        } else {
            return true;
        }

        boolean isInMonitoredRegion = false;

        for (BCBeaconRegion region : this.monitoredRegions.values()) {
            if (matcher.matches(beacon,region)) {
                LogHelper.Logger.trace("BCBeaconManagerInternal","beacon %s IS IN beacon region %s", beacon.getIBeaconKey(), region.getIdentifier() );
                isInMonitoredRegion = true;
                break;
            }
        }

        if (!isInMonitoredRegion) {
            LogHelper.Logger.trace("BCBeaconManagerInternal","beacon %s IS NOT IN monitored beacon regions", beacon.getIBeaconKey());
        }

        return isInMonitoredRegion;
    }

    /**
     * Passes the timeout straight to the scanner for the given cache id.
     */
    public void extendBeaconTimeout(String cacheId, long timeout) {
        if (StringUtils.isEmpty(cacheId)) { return; }

        this.scanner.extendBeaconTimeout(cacheId, timeout);
    }

    /**
     * Splits ranged beacons into seven lists:
     * 0 all, 1 role 1, 2 role 3, 3 new born, 4 iBeacon, 5 Eddystone, 6 role 2.
     */
    private List<List<BCBeaconInternal>> partitionBeacons( List<? extends BCBeacon> raw) {

        // Seven empty lists are made up front so the indexes 0 to 6 named above always exist.
        List<List<BCBeaconInternal>> results = new ArrayList<>();

        for (int i=0; i<7; i++) results.add(new ArrayList<>());

        for (BCBeacon beacon : raw) {
            BCBeaconInternal internal_beacon = (BCBeaconInternal)beacon;
            BCNetworkAccess networkAccess = internal_beacon.getNetworkAccess();

            // Only SYNCED or RESTORED beacons are sorted into any list.
            if ( (internal_beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED)
                    ||  internal_beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
                if  (networkAccess != null) {
                    if (networkAccess.getPermittedRoles() != null) {

                        for (BCNetworkAccessRole role : networkAccess.getPermittedRoles()) {
                            if (role.getId() == 2) {
                                results.get(6).add(internal_beacon);
                                // List 0 gathers role-2, iBeacon and Eddystone beacons with a
                                // contains check against duplicates; role 1 or role 3 alone does
                                // not place a beacon there.
                                if (!results.get(0).contains(internal_beacon)) {
                                    results.get(0).add(internal_beacon);
                                }
                            } else if (role.getId() == 1) {

                                results.get(1).add(internal_beacon);
                            } else if (role.getId() == 3) {
                                results.get(2).add(internal_beacon);
                            }
                        }
                    }
                }

                if (internal_beacon.isNewBorn()) {
                    results.get(3).add(internal_beacon);
                }

                if (internal_beacon.isIBeacon()) {
                    results.get(4).add(internal_beacon);
                    if (!results.get(0).contains((internal_beacon))) {
                        results.get(0).add(internal_beacon);
                    }
                }

                if (internal_beacon.isEddystone()) {
                    results.get(5).add(internal_beacon);
                    if (!results.get(0).contains(internal_beacon)) {
                        results.get(0).add(internal_beacon);
                    }
                }
            }
        }

        return results;
    }

    public void updateBeaconFirmware(BCBeacon beacon, BCBeaconCommandCallback callback) {

        this.updateBeaconFirmware(beacon, null, callback);
    }


    /**
     * Accepts a beacon into the cache or refreshes the cached copy, updates the indexes, persists
     * synced beacons and tells listeners; it returns SKIPPED while not discovering.
     */
    private BCInternalDefinitions.BCCachingStatus cacheDiscoveredBeacon(BCBeaconInternal beacon, boolean filterByRangedBeaconRegions) {

        BCInternalDefinitions.BCCachingStatus cachingStatus = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SKIPPED;

        if (!this.isDiscovering()) {
            return cachingStatus;
        }

        // A beacon needs at least one of iBeacon key, Bluetooth address, Eddystone UID or
        // Eddystone URL to be cached.
        if (beacon == null || (StringUtils.isEmpty(beacon.getIBeaconKey()) && StringUtils.isEmpty(beacon.getBluetoothAddress())
                && (beacon.getEddystone() == null
                || (StringUtils.isEmpty(beacon.getEddystone().getUid()) && StringUtils.isEmpty(beacon.getEddystone().getURL()))))) {
            return cachingStatus;
        }


        BCBeaconInternal cachedBeacon = this.getCachedBeacon(beacon);
        boolean synced = beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED;



        // A new beacon gets a random uppercase UUID as cache id and is stored under it.
        if (cachedBeacon == null) {
            // beacon isn't cached.  Accept it by default.
            beacon.setCacheIdentifier(UUID.randomUUID().toString().toUpperCase(Locale.US));
            this.beaconsByCacheId.put(beacon.getCacheIdentifier(), beacon);
            beacon.setCachedAt(new Date());
            cachedBeacon = beacon;
            if (beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                cachingStatus = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED;
            } else {
                cachingStatus = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED;
            }
        } else if (filterByRangedBeaconRegions || synced){
            LogHelper.Logger.trace("BCBeaconManagerInternal", "synced beacon");
            cachedBeacon.copyApiPropertiesFromBeacon(beacon);
            if (beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
                cachingStatus = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED;
            } else {
                cachingStatus = BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED;
            }
        }

        String cacheId = cachedBeacon.getCacheIdentifier();
        // The incoming status is copied onto the cached beacon even when caching was skipped.
        this.setBeaconSyncStatus(cachedBeacon, beacon.getSyncStatus());



        if (cachingStatus != BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SKIPPED) {

            // make sure the caches are updated
            if (!StringUtils.isEmpty(cacheId)) {
                if (!StringUtils.isEmpty(cachedBeacon.getBluetoothAddress())) {
                    this.cacheIdsByAddress.put(cachedBeacon.getBluetoothAddress(), cacheId);
                    LogHelper.Logger.trace("BCBeaconManagerInternal","cached beacon for bluetooth address");
                }

                if (!StringUtils.isEmpty(cachedBeacon.getIBeaconKey())) {
                    this.cacheIdsByIBeaconKey.put(cachedBeacon.getIBeaconKey(), cacheId);
                    LogHelper.Logger.trace("BCBeaconManagerInternal","cached beacon for IBeacon key");
                }

                if (cachedBeacon.getEddystone() != null && !StringUtils.isEmpty(cachedBeacon.getEddystone().getUid())) {
                    this.cacheIdsByEddystoneUid.put(cachedBeacon.getEddystone().getUid(), cacheId);
                    LogHelper.Logger.trace("BCBeaconManagerInternal","cached beacon for eddystone uid key");
                }
                // Only synced outcomes write the beacon to persistent storage; a merely cached
                // discovery stays in memory.
                if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED
                        || cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {

                    if (this.getCacheStore() != null) {
                        this.getCacheStore().replaceBeacon(cachedBeacon, cacheId);
                    }
                }
                for (BeaconListener listener : this.listeners.values()) {
                    if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED
                            || cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                        // CACHED notifications carry the argument beacon and SYNCED ones the
                        // cached instance.
                        listener.onDidCacheBeacons(Arrays.asList(beacon));
                    }
                    if (cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_SYNCED
                            || cachingStatus == BCInternalDefinitions.BCCachingStatus.BC_CACHING_STATUS_CACHED_AND_SYNCED) {
                        listener.onDidSyncBeacons(Arrays.asList(cachedBeacon));
                    }
                }
            }
        }
        return cachingStatus;
    }

    /**
     * Picks the first app-level sync that is due, in the order incremental refresh, full sync,
     * access summaries, and reports whether it queued one; nothing is queued while caching all
     * beacons is disabled.
     */
    private boolean performScheduledSync(boolean forceAccessSync) {
        if (this.isSyncEnabled()) {
            if (this.needsAppRefresh()) {
                // app refresh
                LogHelper.Logger.trace("BCBeaconManagerInternal","cache refresh for app...");
                this.syncService.queueCacheAllBeaconsForAppSince(this.appSyncState.getLastModifiedAt());
                return true;
            } else if (this.isAppFullSyncDue()) {
                // app full sync
                LogHelper.Logger.trace("BCBeaconManagerInternal","cache full sync for app...");
                this.syncService.queueCacheAllBeaconsForAppSince((Date) null);
                return true;
            } else if (this.needsAppFullSync() || forceAccessSync && this.isAccessSyncDue()) {
                // app access sync
                LogHelper.Logger.trace("BCBeaconManagerInternal","cache access sync for app..., forceSync: %s", forceAccessSync);
                this.syncService.queueCacheAllBeaconAccessSummariesForApp();
                return true;
            }
        }
        return false;
    }

    private void startRegions(List<BCBeaconRegion> regions) {
        if(regions == null || regions.size() <= 0) {
            return;
        }
        for(BCBeaconRegion region: regions) {
            startRegionMonitoring(region);
        }
    }

    /**
     * Removes from memory only; persistent storage keeps the beacons.
     */
    private void  removeBeacons(List<BCBeaconInternal> beacons) {
        if(beacons == null || beacons.size() <= 0) {
            return;
        }
        for(BCBeaconInternal beacon : beacons) {
            removeFromCache(beacon);
        }
    }

    /**
     * Monitoring ends by dropping the region from monitoredRegions, so new beacons in it stop
     * passing isInMonitoredRegion.
     */
    private void stopRegionMonitoring(BCBeaconRegion region) {
        this.monitoredRegions.remove(region.getIdentifier());
    }


    /**
     * The first beacon seeds the result even with a null modification time, and later beacons
     * replace it when their time is later or the current result is still null.
     */
    private Date getLatestModifiedAt(List<BCBeaconInternal> beacons) {
        Date latestModifiedAt = null;
        if (beacons == null || beacons.size() <= 0) {
            return null;
        }
        for (BCBeaconInternal beacon : beacons) {
            if (latestModifiedAt == null ||
                    (beacon.getModifiedAt() != null && beacon.getModifiedAt().getTime() > latestModifiedAt.getTime())) {
                latestModifiedAt = beacon.getModifiedAt();
            }
        }

        return latestModifiedAt;
    }


    public void setBeaconTimeout(String cacheId, long timeout) {
        if(StringUtils.isEmpty(cacheId)) {
            return;
        }

        this.scanner.setBeaconTimeout(cacheId, timeout);
    }

    /**
     * Keeps per-peripheral, per-type discovery counts and times as strings, and copies them into
     * the given advertisement map so the beacon receives them through setAdData.
     */
    private void updateAdStats(Map<String, String> adData, String peripheralUuidString) {
        synchronized (this.adDataStats) {
            String type = adData.get("BC_AD_DATA_TYPE_KEY");
            if (StringUtils.isEmpty(type)) {
                return;
            }

            // The map is typed Object, so the nested maps are cast back to their known shape.
            Map<String, Object> typeMap = (Map<String, Object>) this.adDataStats.get(peripheralUuidString);

            if (typeMap == null) {
                typeMap = new HashMap<>();
                this.adDataStats.put(peripheralUuidString, typeMap);
            }

            Map<String, String> statMap = (Map<String, String>) typeMap.get(type);
            int count = 1;
            String now = String.valueOf(System.currentTimeMillis());
            if (statMap != null) {
                try {
                    // A stored count that does not parse resets the count to 1; otherwise the
                    // third advertisement of a type yields "3".
                    count = Integer.parseInt(statMap.get("BC_AD_DATA_DISCOVERED_COUNT_KEY")) + 1;
                } catch (NumberFormatException ex) {
                    LogHelper.Logger.trace("BCBeaconManagerInternal", "1: %s", ex);
                }
            } else {
                statMap = new HashMap<>();
                typeMap.put(type, statMap);
                statMap.put("BC_AD_DATA_FIRST_DISCOVERED_AT_KEY", now);
            }
            statMap.put("BC_AD_DATA_DISCOVERED_COUNT_KEY", String.valueOf(count));
            statMap.put("BC_AD_DATA_TIMESTAMP_NAME_KEY", now);

            adData.putAll(statMap);
        }
    }

    /**
     * Caches a discovered beacon from its advertisement data. The beacon is looked up by
     * bluetooth address, iBeacon key, Eddystone UID and peripheral identifier, restored from
     * local storage or created, and then checked for pending sync work.
     * @param peripheralUuidString peripheral identifier of the advertisement
     * @param adData parsed advertisement data
     * @param rssi received signal strength
     * @param discoveryUUID identifier passed on to the scanner
     */
    public void handleAdvertisement(
             String peripheralUuidString
            , Map<String, String> adData
            , int rssi
            , String discoveryUUID
    ) {

        // Handles one parsed advertisement: find the beacon in memory, else restore or create it,
        // cache it, then evaluate sync needs.
        if (!isDiscovering()) {
            LogHelper.Logger.trace("BCBeaconManagerInternal", "beacon manager is not discovering beacons.2");
            return;
        }

        String proximityOrRegionID = adData.get("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY");
        String eddystoneUID = null;
        String eddystoneURL = null;

        // Records the proximity UUID so getMonitoredIdentifiers reports it.
        synchronized(this.seenAdUuids) {
            if(!StringUtils.isEmpty(proximityOrRegionID)) {
                if((this.seenAdUuids.get(proximityOrRegionID) == null) ||
                        (!this.seenAdUuids.get(proximityOrRegionID))) {
                    this.seenAdUuids.put(proximityOrRegionID, true);
                }
            }


        }

        // Statistics go into adData before it is assigned to the beacon further down.
        this.updateAdStats(adData, peripheralUuidString);
        BCBeaconInternal beacon = null;
        String eddystoneBTAddress = null;
        String type = adData.get("BC_AD_DATA_TYPE_KEY");
        String proximityUuidString = adData.get("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY");
        Integer major;
        try {
            // Integer.parseInt throws NumberFormatException for a missing or non-numeric value, so
            // major and minor become null instead of failing.
            major = Integer.parseInt(adData.get("BC_AD_DATA_MAJOR_KEY"));
        } catch (NumberFormatException ex) {
            major = null;
        }
        Integer minor;
        try {
            minor = Integer.parseInt(adData.get("BC_AD_DATA_MINOR_KEY"));
        } catch (NumberFormatException ex) {
            minor = null;
        }
        eddystoneBTAddress = adData.get("BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY");
        eddystoneUID = adData.get("BC_AD_DATA_EDDYSTONE_UID_STRING_KEY");
        eddystoneURL = adData.get("BC_AD_DATA_EDDYSTONE_URL_STRING_KEY");
        String iBeaconKey = BeaconUtils.buildKey(proximityUuidString, major, minor);


        Date lastDate = new Date();

        // search by address first, then by iBeacon key and Eddystone UID
        if (!StringUtils.isEmpty(eddystoneBTAddress)) {
            beacon = getBeaconByAddress(eddystoneBTAddress);
        }

        if (beacon == null && !StringUtils.isEmpty(iBeaconKey)) {
            beacon = getBeaconByIBeaconKey(iBeaconKey);
        }

        if (beacon == null && !StringUtils.isEmpty(eddystoneUID)) {
            beacon = getBeaconByEddystoneUid(eddystoneUID);
        }

        // Try to find an already discovered beacon with the same peripheral identifier
        if (beacon == null && (!StringUtils.isEmpty(peripheralUuidString))) {
            String cacheID = cacheIdsByPeripheralId.get(peripheralUuidString);
            if (!StringUtils.isEmpty(cacheID)) {
                // fill in the first identifier the cached beacon is missing
                beacon = getBeaconById(cacheID);

                if (beacon != null ) {
                    // Only the first missing identifier is filled per advertisement because of the
                    // else-if chain; a beacon learns further identifiers over later
                    // advertisements.
                    if (!StringUtils.isEmpty(eddystoneBTAddress) && StringUtils.isEmpty(beacon.getBluetoothAddress())) {
                        beacon.setBluetoothAddress(eddystoneBTAddress);
                        cacheIdsByAddress.put(eddystoneBTAddress, cacheID);
                    } else if (!StringUtils.isEmpty(iBeaconKey) && StringUtils.isEmpty(beacon.getIBeaconKey())) {
                        beacon.setProximityUUIDString(proximityUuidString);
                        beacon.setMajor(major);
                        beacon.setMinor(minor);
                        cacheIdsByIBeaconKey.put(iBeaconKey, cacheID);
                    } else if (!StringUtils.isEmpty(eddystoneUID) && beacon.getEddystone() != null &&   StringUtils.isEmpty(beacon.getEddystone().getUid())) {
                        beacon.getEddystone().setUid(eddystoneUID);
                    } else if (!StringUtils.isEmpty(eddystoneURL) && beacon.getEddystone() != null) {
                        beacon.getEddystone().setURL(eddystoneURL);
                    }
                }

                }
        }

        // Known beacon path: refresh timestamps, peripheral mapping and advertisement data.
        if (beacon != null) {

            // Advertisements arriving within the beacon's rediscovery window are dropped without
            // any sync check.
            if (!beacon.canRediscover()) {
                LogHelper.Logger.trace("BCBeaconManagerInternal","wait for 6 seconds before rediscover the beacon");
                return;
            }
            if ("BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY".equals(type)) {
                // Eddystone telemetry carries the uptime
                beacon.setUptime(adData.get("BC_AD_DATA_UPTIME_KEY") );
            }

            beacon.setLastDiscoveredAt(lastDate);

            // When the peripheral identifier changes, the old index entry is removed before the
            // new one is added so it does not keep pointing at this beacon.
            if (!peripheralUuidString.equalsIgnoreCase(beacon.getPeripheralIdentifier()) ) {
                // the peripheral identifier changed: drop the sequence number from the ad data
                beacon.removeSequenceNumberFromAdData();

                // If this beacon already has a peripheral identifier set, we need to remove that relationship
                if (!StringUtils.isEmpty(beacon.getPeripheralIdentifier())) {
                    cacheIdsByPeripheralId.remove(beacon.getPeripheralIdentifier());
                }

                if (!StringUtils.isEmpty(peripheralUuidString)) {
                    beacon.setPeripheralIdentifier(peripheralUuidString);
                    cacheIdsByPeripheralId.put(peripheralUuidString, beacon.getCacheIdentifier());
                }
            }

            // assign ad data to beacon.
            beacon.setAdData(adData, type);

            // Listeners hear about a cached beacon the first time it is discovered.
            if (beacon.getFirstDiscoveredAt() == null) {
                if (!StringUtils.isEmpty(beacon.getBluetoothAddress())) {
                    LogHelper.Logger.trace("BCBeaconManagerInternal","First discovered cached beacon with btAddress %s and RSSI %d", beacon.getBluetoothAddress(), rssi);
                }
                if (!StringUtils.isEmpty(beacon.getIBeaconKey())) {
                    LogHelper.Logger.trace("BCBeaconManagerInternal","First discovered cached beacon with iBeaconKey %s and RSSI %d", beacon.getIBeaconKey(), rssi);
                }
                beacon.setFirstDiscoveredAt(lastDate);
                for (BeaconListener listener : this.listeners.values()) {
                    listener.onDidDiscoverBeacon(beacon);
                }
            }

            // Only authorized statuses are passed to the scanner as found.
            if (beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_SYNCED
                    || beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED
                    || beacon.getSyncStatus() == BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
                this.scanner.onBeaconFound(discoveryUUID, beacon.getCacheIdentifier(), rssi);
            }

        } else if (!StringUtils.isEmpty(iBeaconKey) || !StringUtils.isEmpty(eddystoneBTAddress)
                || !StringUtils.isEmpty(eddystoneUID) || !StringUtils.isEmpty(eddystoneURL)) {

            if (getCacheStore() !=null) {
                beacon = !StringUtils.isEmpty(iBeaconKey) ? this.restoreBeaconById(iBeaconKey) : null;
                if (beacon == null && !StringUtils.isEmpty(eddystoneBTAddress)) {
                    beacon = this.restoreBeaconByAddress(eddystoneBTAddress);
                }

                if (beacon == null && !StringUtils.isEmpty(eddystoneUID)) {
                    beacon = this.restoreBeaconByIdentifier(eddystoneUID);
                }
            }

            if (beacon == null) {
                // New beacons always get an Eddystone object, even an empty one, so later
                // identifier filling can set its UID or URL.
                beacon = new BCBeaconInternal();
                beacon.setProximityUUIDString(proximityUuidString);
                beacon.setMajor(major);
                beacon.setMinor(minor);
                beacon.setBluetoothAddress(eddystoneBTAddress);
                beacon.setEddystone(new BCEddystone());
                if (!StringUtils.isEmpty(eddystoneUID)) {
                    beacon.getEddystone().setUid(eddystoneUID);
                }
                if (!StringUtils.isEmpty(eddystoneURL)) {
                    beacon.getEddystone().setURL(eddystoneURL);
                }
            }

            beacon.setLastDiscoveredAt(lastDate);
            beacon.setPeripheralIdentifier(peripheralUuidString);

            // assign ad data to beacon.
            beacon.setAdData(adData, type);

            if (beacon.getFirstDiscoveredAt() == null) {
                beacon.setFirstDiscoveredAt(lastDate);
            }

            // skip beacons outside the monitored regions
            if (!isInMonitoredRegion(beacon)) {
                return;
            }

            // Caching assigns the cache id that the peripheral index below needs.
            this.cacheBeacon(beacon);

            for (BeaconListener listener : this.listeners.values()) {
                listener.onDidDiscoverBeacon(beacon);
            }

            // cacheDiscoveredBeacon leaves the peripheral index alone, so the mapping is added
            // here.
            if (!StringUtils.isEmpty(peripheralUuidString) && !StringUtils.isEmpty(beacon.getCacheIdentifier())) {
                cacheIdsByPeripheralId.put(peripheralUuidString, beacon.getCacheIdentifier());
            } else {
                LogHelper.Logger.trace("BCBeaconManagerInternal","peripheralIdentifier %s, getCacheIdentifier %s, %s",peripheralUuidString, beacon.getCacheIdentifier(), GsonProvider.getGson().toJson(beacon.getAdData()));
            }
            // Restored beacons are passed to the scanner right away; new ones are not, since their
            // status is not RESTORED.
            if(beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED) {
                this.scanner.onBeaconFound(discoveryUUID, beacon.getCacheIdentifier(), rssi);
            }
        }

        // Both the known and the new path end here unless they returned early.
        if(beacon != null) {
            this.processBeaconSyncForDevice(beacon);
        }
    }


    public void updateBeaconSettings(BCBeacon beacon, BCBeaconCommandCallback callback)
    {
        this.updateBeaconSettings((BCBeaconInternal)beacon, callback);
    }



    public void updateBeaconFirmware(BCBeacon beaconParam, String uuidString, BCBeaconCommandCallback callback) {

        if (StringUtils.isEmpty(uuidString)) {
            // do nothing
        }

        // Firmware updates use the cached instance, so a beacon that is not cached fails with a -1
        // error.
        BCBeaconInternal beacon = this.getCachedBeacon((BCBeaconInternal) beaconParam);
        if (beacon == null) {
            if (callback != null) {
                callback.onDidComplete(new BCError(-1, "beacon is null."));
            }
            return;
        }

        BCBeaconCommand command = null;


        // The legacy flag is tested before the unencrypted one, so a beacon advertising both gets
        // the legacy command.
        if (beacon.getFeatureBitMask() != null && (beacon.getFeatureBitMask() & BCBeaconUpdates.BCFeatureFlags.FIRMWARE_UPDATE_BLE_LEGACY.getValue()) != 0) {
            command = new LegacyFirmwareUpdateCommand(beacon,beacon.getPeripheralIdentifier());
        } else if (beacon.getFeatureBitMask() != null && (beacon.getFeatureBitMask() & BCBeaconUpdates.BCFeatureFlags.FIRMWARE_UPDATE_BLE_UNENCRYPTED.getValue()) != 0) {
            command = new UnencryptedFirmwareUpdateCommand(beacon, beacon.getPeripheralIdentifier());
        } else if (beacon.getFeatureBitMask() != null && (beacon.getFeatureBitMask() & BCBeaconUpdates.BCFeatureFlags.FIRMWARE_UPDATE_BLE_AES128CMAC.getValue()) != 0) {
            // not implemented
        }

        // Without a matching command the callback receives a 503 error that names the serial
        // number.
        if (command == null) {
            BCError error = new BCError( 503, "Firmware update not supported. " + beacon.getSerialNumber() );
            if ( null != callback ) callback.onDidComplete(error);
        } else {
            command.setCallback(callback);
            this.commandQueue.sendCommand(command);
        }
    }


    /**
     * Without a command queue the call returns without invoking the callback.
     */
    public void updateBeaconSettings(BCBeaconInternal beacon, BCBeaconCommandCallback callback) {
        if (this.commandQueue == null) { return; }

        if (beacon == null) {
            if (callback != null) {
                callback.onDidComplete(new BCError(-1,"beacon is null."));
            }
            return;
        }
        BCBeaconCommand command = null;


        // The legacy flag wins over AES-128-CMAC when both bits are set.
        if (beacon.getFeatureBitMask() != null &&  (beacon.getFeatureBitMask() & BCBeaconUpdates.BCFeatureFlags.SETTINGS_UPDATE_BLE_LEGACY.getValue()) != 0) {
            command = new LegacySettingsUpdateCommand(beacon,beacon.getPeripheralIdentifier());
        } else if (beacon.getFeatureBitMask() != null && (beacon.getFeatureBitMask() & BCBeaconUpdates.BCFeatureFlags.SETTINGS_UPDATE_BLE_AES128CMAC.getValue()) != 0) {
            command = new SettingsUpdateCommand(beacon, beacon.getPeripheralIdentifier());
        }

        if (command == null) {
            if (callback != null) {
                callback.onDidComplete(new BCError(-1, "feature flag (" + beacon.getFeatureBitMask() + ") is not allowed."));
            }

            return;
        }

        command.setCallback(callback);
        this.commandQueue.sendCommand(command);
    }

    public void sendRawCommands(BCBeaconInternal beacon, List<ByteBuffer> commands, BCBeaconCommandCallback callback) {
        // Priority -1 falls outside the accepted range and ends up as 5.
        this.sendRawCommands(beacon, commands, -1, false, callback);
    }

    public void sendRawCommands(BCBeaconInternal beacon, List<ByteBuffer> commands, int priority, boolean responseExpected, BCBeaconCommandCallback callback) {
        if (this.commandQueue == null) { return; }

        if (beacon == null) {
            if (callback != null) {
                callback.onDidComplete(new BCError(-1,"beacon is null"));
            }

            return;
        }

        RawDataCommand command = new RawDataCommand(beacon, beacon.getPeripheralIdentifier());
        command.setCallback(callback);
        command.setCommands(commands);
        // Priorities outside 0 to 5 become 5; for example -1 and 7 both become 5, while 3 stays 3.
        command.setPriority(priority < 0 || priority > 5 ? 5 : priority);
        command.setResponseExpected(responseExpected);

        this.commandQueue.sendCommand(command);
    }

    /**
     * Queues a nearby lookup for a single beacon and reports whether a request was queued, so
     * processBeaconSyncForDevice can stop there.
     */
    private boolean syncBeaconIfNeeded(BCBeaconInternal beacon, boolean needFreshAccess) {
        long refresh = ServiceRegistry.getInstance().getSettingsStore().getCacheRefreshIntervalMillis();

        // UNAUTHORIZED counts as synced here, since such a beacon has been answered by the server.
        boolean beaconIsSynced = beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED
                || beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED;

        boolean beaconIsAccessSynced = beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED;

        // A synced beacon without a site is refreshed on its own once its sync is older than the
        // configured interval.
        boolean beaconIsIndividuallySyncRefreshable = beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED &&
                StringUtils.isEmpty(beacon.getSiteID()) && (beacon.getSyncedAt() != null) &&
                (System.currentTimeMillis() - beacon.getSyncedAt().getTime() > refresh);

        // An unauthorized beacon is asked about again once its last sync is over three hours old.
        boolean beaconIsIndividuallySyncReAuthorizable =  beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED &&
                (beacon.getSyncedAt() != null) &&
                (System.currentTimeMillis() - beacon.getSyncedAt().getTime() > 3L * 60L * 60L * 1000L);

        boolean needAccessSyncBeacon = ServiceRegistry.getInstance().getSettingsStore().isDiscoverBeaconsNearby();


        // With nearby discovery off, a beacon that was never synced or access synced is marked
        // unauthorized right away, which also stamps syncedAt.
        if (!beaconIsSynced && !beaconIsAccessSynced && !needAccessSyncBeacon) {
            this.setBeaconSyncStatus(beacon, BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
            return false;
        }


        String iBeaconIdentifier = beacon.getIBeaconKey();
        String beaconAddress = beacon.getBluetoothAddress();


        if (!beaconIsSynced || beaconIsIndividuallySyncRefreshable || beaconIsIndividuallySyncReAuthorizable) {
            if (!needAccessSyncBeacon) {
                return false;
            }
            // The lookup uses the first available identifier, Bluetooth address, then iBeacon key,
            // then Eddystone UID; a failed queue call is logged but still counts as queued.
            if (!StringUtils.isEmpty(beaconAddress)) {
                try {
                    this.syncService.queueCacheBeaconsNearbyBluetoothAddress(beaconAddress);
                } catch (Exception ex) {
                    LogHelper.Logger.trace("BCBeaconManagerInternal",ex.toString());
                }
                return true;
            }
            if (!StringUtils.isEmpty(iBeaconIdentifier)) {
                try {
                    this.syncService.queueCacheBeaconsNearbyIbeaconKey(iBeaconIdentifier);
                } catch (Exception ex) {
                    LogHelper.Logger.trace("BCBeaconManagerInternal",ex.toString());
                }
                return true;
            }
            if (beacon.getEddystone() != null && !StringUtils.isEmpty(beacon.getEddystone().getUid())) {
                try {
                    // The Eddystone UID request goes on to return false, so the caller then stamps
                    // checkedAt.
                    this.syncService.queueCacheBeaconsNearbyEddystoneUid(beacon.getEddystone().getUid());
                } catch (Exception ex) {
                    LogHelper.Logger.trace("BCBeaconManagerInternal",ex.toString());
                }
            }
        }
        return false;
    }

    /**
     * Queues one site-level request, in the order incremental sync since the site's last
     * modification, weekly full sync, access summaries; a failed queue call is logged but still
     * counts as queued.
     */
    private boolean syncSiteIfNeeded(String siteID, boolean needFreshAccess) {
        if (StringUtils.isEmpty(siteID)) {
            return false;
        }
        if (this.needsSiteAccessSync(siteID)) {
            try {
                BeaconTimestamps siteState = this.siteStates.get(siteID);
                this.syncService.queueCacheBeaconsInSiteSince(siteID, siteState != null ? siteState.getLastModifiedAt() : null);
            } catch (Exception ex) {
                LogHelper.Logger.trace("BCBeaconManagerInternal",ex.toString());
            }
            return true;
        } else if (this.needsSiteWeeklySync(siteID)) {
            try {
                this.syncService.queueCacheBeaconsInSiteSince(siteID, null);
            } catch (Exception ex) {
                LogHelper.Logger.trace("BCBeaconManagerInternal",ex.toString());
            }
            return true;
        } else if (this.needsSiteFullSync(siteID) || (needFreshAccess && this.canSyncSite(siteID))) {
            try {
                this.syncService.queueCacheBeaconAccessSummariesInSite(siteID);
            } catch (Exception ex) {
                LogHelper.Logger.trace("BCBeaconManagerInternal",ex.toString());
            }
            return true;
        }

        return false;
    }


    /**
     * Central status setter: it keeps the authorization level, stamps sync times and persists
     * beacons that newly become unauthorized.
     */
    private void setBeaconSyncStatus(BCBeaconInternal beacon,BCSyncStatus bcSyncStatus ) {
        if (beacon == null) {
            return;
        }
        boolean notifyOfUnauthorized = beacon.getSyncStatus() != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED &&
                bcSyncStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED;

        boolean beaconWasPreviouslyAuthorized =
                beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED ||
                        beacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED;

        // ACCESS_SYNCED does not downgrade a RESTORED or SYNCED beacon; every other change is
        // applied.
        if (!beaconWasPreviouslyAuthorized || bcSyncStatus != BCBeacon.BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED) {
            beacon.setSyncStatus(bcSyncStatus);
        }

        // syncedAt is stamped for SYNCED, ACCESS_SYNCED and UNAUTHORIZED even when the status
        // itself was kept, which restarts the three-hour checks that use it.
        if (bcSyncStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED ||
                bcSyncStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_ACCESS_SYNCED ||
                bcSyncStatus == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED) {
            beacon.setSyncedAt(new Date());
        }

        // Only the transition into UNAUTHORIZED is written to storage, and only for beacons with a
        // serial number.
        if (notifyOfUnauthorized && beacon.getSerialNumber() != null && this.getCacheStore() != null) {
            this.getCacheStore().replaceBeacon(beacon, beacon.getCacheIdentifier());
        }

    }


    /**
     * Registering a region with an existing identifier replaces the earlier one.
     */
    private void startRegionMonitoring(BCBeaconRegion region) {
        this.monitoredRegions.put(region.getIdentifier(), region);
        LogHelper.Logger.trace("BCBeaconManagerInternal", "STARTED MONITORING beacon region with identifier %s", region.getIdentifier());

    }


    /**
     * Handles ranging results and region-cache changes for the scanner and region manager
     * registered in the constructor.
     */
    private BeaconListener rangingListener = new BeaconListener() {
        @Override
        public void onDidRangeBeacons(List<? extends BCBeacon> result) {
            LogHelper.Logger.trace("BCBeaconManagerInternal", "BCBeaconRanger ranged %d beacons", result.size());
            if(!BeaconCacheManager.this.isDiscovering()) {
                return;
            }

            if (result.size() > 0) {

                // partitionBeacons builds the lists once per ranging pass, and each listener
                // receives the same lists.
                List<List<BCBeaconInternal>> buckets = BeaconCacheManager.this.partitionBeacons(result);
                // Index 2 holds the beacons with permitted role 3.
                List<BCBeaconInternal> unAuthorizedBeacons = buckets.get(2);
                for (BeaconListener listener : BeaconCacheManager.this.listeners.values()) {
                    listener.onDidRangeBeacons(buckets.get(0));
                    listener.onDidRangeOwnedBeacons(buckets.get(1));
                    listener.onDidRangeNewBornBeacons(buckets.get(3));
                    listener.onDidRangeEddystoneBeacons(buckets.get(5));
                    listener.onDidRangeIBeacons(buckets.get(4));
                    listener.onDidRangeValteNorBeacons(buckets.get(6));
                }
                // role 3 beacons are candidates for a crowd-sourced settings update
                   if (accessSyncEnabled &&
                        unAuthorizedBeacons != null &&
                         unAuthorizedBeacons.size() > 0) {
                        BeaconCacheManager.this.checkCrowdSourceUpdate(unAuthorizedBeacons);
                }
            }

            // The flag is checked again because listener callbacks ran in between and discovering
            // may have stopped meanwhile.
            if(!BeaconCacheManager.this.isDiscovering()) {
                return;
            }
            BeaconCacheManager.this.resultNotifier.onBeaconsScanned(result);
        }

        // when the region cache changes, drop regions that are gone and monitor the current ones
        @Override
        public void onDidChangeBeaconRegionCache() {
            LogHelper.Logger.trace("BCBeaconManagerInternal","onDidChangeBeaconRegionCache");
            // Region changes are ignored until markCacheReady has been called; regions removed
            // from the list stop being monitored before the current ones are added.
            if(BeaconCacheManager.this.isCacheReady()) {
                List<BCBeaconRegion> regions = BeaconCacheManager.this.regionManager.getBeaconRegions();
                BeaconCacheManager.this.removeStaleRegions(regions);
                BeaconCacheManager.this.startRegions(regions);
            }
        }
    };
}
