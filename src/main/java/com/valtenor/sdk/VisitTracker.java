/*
 * Turns beacon ranging results into visit records keyed by serial number, tracks their proximity
 * and distance while ranging continues, and ends and uploads them when beacons are lost. The
 * constructor subscribes to ranged and lost beacons. start subscribes to service start, which
 * prunes old stored visits, reloads recent ones into visitsBySerial and re-sends unposted ones.
 * Ranged results are handled only after setStarted(true). Ended visits are saved locally and
 * handed to the upload manager, and observers receive the serials of visits that began or ended.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

class VisitTracker {
    /**
     * Holds one visit per serial; a serial is put here by beginVisit or restoreStoredVisits and
     * removed only by endBeaconVisits.
     */
    private Map<String, BCBeaconVisit> visitsBySerial;
    private DeviceIdentifier deviceIdentifier;
    private UploadOperationManager uploadManager;
    private LocationClient locationProvider;
    private LocalStorageManager visitStore;
    /**
     * Gates ranging callbacks; false until setStarted(true) is called.
     */
    private volatile Boolean started = false;
    /**
     * Access is synchronized on the map, and callbacks run on a copy of its values so observers
     * can register or leave meanwhile.
     */
    private WeakHashMap<Object, LocationListener2> visitObservers;
    private BeaconCacheManager beaconManager;
    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            LogHelper.Logger.trace("BCVisitTracker", "onDidStartService");
            // 259200000 ms is three days, the same window postUnpostedVisits applies to beganAt.
            Date earliest = new Date(System.currentTimeMillis() - 259200000L);
            visitStore.deleteOldBeaconVisits(earliest, 2000);
            // Restores before posting, so visits closed while restoring are saved before the
            // unposted-visit query reads the store.
            restoreStoredVisits();
            postUnpostedVisits();
        }

        @Override
        public void onDidStopService() {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }

        @Override
        public void onScanResult(String result) {
        }

        @Override
        public void onScanStart(String source, long time) {
        }

        @Override
        public void onScanStop(String source, long time) {
        }
    };
    private BeaconListener beaconListener = new BeaconListener() {
        @Override
        public void onDidRangeBeacons(List<? extends BCBeacon> beacons) {
            if (beacons != null && beacons.size() > 0) {
                if (isStarted()) {
                    // map the ranged beacons by serial number
                    Map<String, BCBeaconInternal> map = processScanResults((List<BCBeaconInternal>) beacons);
                    // processScanResults must run first: it begins visits for new serials, so
                    // updateRangedVisits also refreshes visits begun in this same scan.
                    updateRangedVisits(map);
                }
            }
        }
    };

    private BeaconsLostListener endedListener = new BeaconsLostListener() {
        @Override
        public void onBeaconsLost(List<String> serialNumbers) {
            // Serials with no tracked visit are ignored.
            endBeaconVisits(serialNumbers);
        }
    };

    public VisitTracker() {
        visitsBySerial = new ConcurrentHashMap<String, BCBeaconVisit>();
        deviceIdentifier = ServiceRegistry.getInstance().getSiteCache();
        uploadManager = ServiceRegistry.getInstance().getSessionManager();
        locationProvider = ServiceRegistry.getInstance().getLocationClient();
        visitStore = ServiceRegistry.getInstance().getEventQueue();
        visitObservers = new WeakHashMap<Object, LocationListener2>();
        beaconManager = ServiceRegistry.getInstance().getApiClient();

        beaconManager.addBeaconListener(this.getClass().getName(), beaconListener);
        ServiceRegistry.getInstance().getScanManager().addListener(this.getClass().getName(), endedListener);
    }

    public void start() {
        ValteNorSDKService.registerServiceCallback(this.getClass().getName(), serviceCallback);
    }

    /**
     * Returns every ranged beacon that has a serial number, keyed by serial, including beacons
     * with unknown proximity. A known serial updates its visit, and an unknown serial with known
     * proximity begins one.
     */
    private Map<String, BCBeaconInternal> processScanResults(List<BCBeaconInternal> results) {
        Date now = new Date();
        Map<String, BCBeaconInternal> beaconsToPost = new HashMap<String, BCBeaconInternal>();

        List<BCBeaconVisit> newVisits = new ArrayList<BCBeaconVisit>();
        List<String> newVisitSerials = new ArrayList<String>();

        for (BCBeaconInternal beacon : results) {
            BCBeacon.BCProximity proximity = beacon.getProximity();
            BCBeaconVisit visit = this.visitsBySerial.get(beacon.getSerialNumber());

            if (visit != null) {
                // A visit seen again after being marked as not visiting is resumed and saved right
                // away.
                if (!visit.isCurrentlyVisiting()) {
                    visit.setIsCurrentlyVisiting(true);
                    visitStore.saveBeaconVisit(visit);
                    LogHelper.Logger.trace("BCVisitTracker", "did resume beacon visit %s", visit.getSerialNumber());
                }

                // Verification status is copied on every sighting, the beacon mode only when the
                // beacon reports one.
                visit.setVerificationStatusID(beacon.getVerificationStatus().getValue());

                if (beacon.getBeaconMode() != null) {
                    visit.setBeaconModeID(beacon.getBeaconMode().getBeaconModeID());
                }

                // Accuracy of -0.5 or below is ignored; otherwise a smaller distance replaces
                // CDist and records when and at what RSSI, e.g. CDist 2.0 then accuracy 1.3
                // updates, 2.4 does not.
                if (beacon.getAccuracy() > -0.5 && (visit.getCDist() == null || beacon.getAccuracy() < visit.getCDist())) {
                    visit.setCDist(beacon.getAccuracy());
                    visit.setDeviceWasClosestAt(now);
                    visit.setRSSIWhenDeviceWasClosest(beacon.getRSSI());
                }

                // A known proximity with a lower value replaces CProx and clears the exit time; a
                // higher or unknown one only records the first exit, since ExitedCProxAt is set
                // only while it is null.
                if (proximity.getValue() < visit.getCProx().getValue() && proximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                    visit.setEnteredCProxAt(now);
                    visit.setExitedCProxAt(null);
                    visit.setCProx(proximity);
                    visit.setRSSIWhenCProxEntered(beacon.getRSSI());
                } else {
                    if (visit.getExitedCProxAt() == null && (proximity.getValue() > visit.getCProx().getValue() || proximity == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN)) {
                        visit.setExitedCProxAt(now);
                        visit.setRSSIWhenCProxExited(beacon.getRSSI());
                    }
                }
            } else {
                // Unknown proximity or a missing serial never starts a visit.
                if (proximity != BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                    if (beacon.getSerialNumber() != null) {
                        visit = this.beginVisit(beacon);
                        newVisits.add(visit);
                        newVisitSerials.add(beacon.getSerialNumber());
                        LogHelper.Logger.trace("BCVisitTracker", "did begin beacon visit %s", visit.getSerialNumber());
                    }
                }
            }

            if (beacon.getSerialNumber() != null) {
                beaconsToPost.put(beacon.getSerialNumber(), beacon);
            }
        }

        // New visits are saved in one batch after the loop.
        if (newVisits.size() > 0) {
            visitStore.saveBeaconVisits(newVisits);
        }

        List<LocationListener2> observers;
        synchronized (visitObservers) {
            observers = new ArrayList<LocationListener2>(visitObservers.values());
        }

        // Observers are called on every scan, even when newVisitSerials is empty.
        for (LocationListener2 observer : observers) {
            if (observer != null) {
                observer.onVisitsBegan(newVisitSerials);
            }
        }

        return beaconsToPost;
    }

    /**
     * Only visits still marked as visiting and present in this scan's map get a new lastRangedAt
     * and background flag.
     */
    private void updateRangedVisits(Map<String, BCBeaconInternal> beaconsByID) {
        Collection<BCBeaconVisit> currentVisits = visitsBySerial.values();
        Iterator it = currentVisits.iterator();
        BCBeaconVisit visit = null;
        while (it.hasNext()) {
            visit = (BCBeaconVisit) it.next();
            if (visit.isCurrentlyVisiting()) {
                BCBeaconUpdates updates = beaconsByID.get(visit.getSerialNumber());
                if (updates != null) {
                    visit.setLastRangedAt(updates.getLastDiscoveredAt());
                    visit.setEndedInBackground(this.isInBackground());
                }
            }
        }
    }

    /**
     * Fills a new visit from the beacon's latest ad data, the last location and the device and
     * session, with all CProx and closest-distance fields starting at the same moment and RSSI. It
     * then stores the visit in visitsBySerial, replacing any visit under the same serial.
     */
    private BCBeaconVisit beginVisit(BCBeaconInternal beacon) {
        Date now = new Date();

        String version = beacon.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_VERSION_KEY");
        String firmwareVersion = beacon.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_FIRMWARE_VERSION_KEY");
        String batteryString = beacon.getStringFromLatestValteNorAdDataForKey("BC_AD_DATA_BATTERY_LEVEL_KEY");

        BCBeaconVisit visit = new BCBeaconVisit();

        visit.setBeaconVisitID(UUID.randomUUID().toString());
        visit.setProximityUUIDString(beacon.getProximityUUIDString());
        visit.setBluetoothAddress(beacon.getBluetoothAddress());
        visit.setMajor(beacon.getMajor());
        visit.setMinor(beacon.getMinor());
        visit.setVersion(version);
        visit.setSerialNumber(beacon.getSerialNumber());
        visit.setSDKVersion("2.0.7");
        visit.setFirmwareVersion(firmwareVersion);
        // Battery level is set only for a non-empty string, which must parse as an int.
        if (!StringUtils.isEmpty(batteryString)) {
            visit.setBatteryLevel(Integer.parseInt(batteryString));
        }

        visit.setSiteID(beacon.getSiteID());
        visit.setLocation(locationProvider.getLastLocation());
        visit.setDeviceUUID(deviceIdentifier.getDeviceUUID(ValteNorSDKService.getServiceContext()));
        visit.setSessionUUID(deviceIdentifier.getSessionUUID());
        visit.setBeganAt(now);
        visit.setRSSIWhenVisitBegan(beacon.getRSSI());
        visit.setRSSIWhenVisitEnded(null);
        visit.setCProx(beacon.getProximity());
        visit.setEnteredCProxAt(now);
        visit.setRSSIWhenCProxEntered(beacon.getRSSI());
        visit.setExitedCProxAt(null);
        visit.setRSSIWhenCProxExited(null);
        visit.setDeviceWasClosestAt(now);
        visit.setCDist(beacon.getAccuracy());
        visit.setRSSIWhenDeviceWasClosest(beacon.getRSSI());
        visit.setLastRangedAt(beacon.getLastDiscoveredAt());
        visit.setEndedAt(null);
        visit.setBeganInBackground(this.isInBackground());

        if (beacon.getBeaconMode() != null) {
            visit.setBeaconModeID(beacon.getBeaconMode().getBeaconModeID());
        }

        visit.setIsCurrentlyVisiting(true);

        visitsBySerial.put(visit.getSerialNumber(), visit);

        return visit;
    }

    /**
     * Only visits still marked as visiting are ended and uploaded, but every found serial is
     * removed and reported to observers; e.g. with A visiting, B already ended and C unknown, only
     * A is posted, and A and B are removed.
     */
    private void endBeaconVisits(List<String> endedVisits) {
        List<BCBeaconVisit> updatedVisits = new ArrayList<BCBeaconVisit>();
        List<String> endedVisitSerials = new ArrayList<String>();

        synchronized (visitsBySerial) {
            for (String serialNumber : endedVisits) {
                BCBeaconVisit visit = visitsBySerial.get(serialNumber);
                if (visit != null) {
                    if (visit.isCurrentlyVisiting()) {
                        updatedVisits.add(visit);
                    }
                    endedVisitSerials.add(serialNumber);
                }

            }

            endVisits(updatedVisits);

            for (String serialNumber : endedVisitSerials) {
                LogHelper.Logger.trace("BCVisitTracker", "did end beacon visit %s", serialNumber);
                this.visitsBySerial.remove(serialNumber);
            }
        }

        List<LocationListener2> listeners;

        synchronized (visitObservers) {
            listeners = new ArrayList<LocationListener2>(visitObservers.values());
        }

        for (LocationListener2 observer : listeners) {
            if (observer != null) {
                observer.onVisitsEnded(endedVisitSerials);
            }
        }
    }

    /**
     * Each visit gets an end time, background flag and fresh device UUID before going to the
     * upload manager; the whole list is then saved in one call.
     */
    private void endVisits(List<BCBeaconVisit> visits) {
        for (BCBeaconVisit visit : visits) {
            visit.setIsCurrentlyVisiting(false);
            visit.setEndedAt(new Date());
            visit.setEndedInBackground(this.isInBackground());
            visit.setDeviceUUID(deviceIdentifier.getDeviceUUID(ValteNorSDKService.getServiceContext()));

            LogHelper.Logger.trace("BCVisitTracker", "posting beacon visit %s", visit.getSerialNumber());

            // hand each visit to the upload manager
            uploadManager.addBeaconVisit(visit);
        }

        // save the ended visits to the local store
        visitStore.saveBeaconVisits(visits);
    }

    private void postUnpostedVisits() {
        // 3 * 24 * 60 * 60 * 1000 ms is three days; only the first clause of the selection uses
        // it.
        Long earliest = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000;
        // Selects visits that began in that window, ended and were never posted, plus any that
        // ended after their last post.
        String selection = "(beganAt > ? and endedAt is not null and lastPostedAt is null) or (endedAt > lastPostedAt)";
        String[] selectionArgs = {Long.valueOf(earliest).toString()};

        List<BCBeaconVisit> posted = BCBeaconVisit.getStoredVisitsForSelection(selection, selectionArgs);

        LogHelper.Logger.trace("BCVisitTracker", "posting %d unposted visits from local store", posted.size());

        for (BCBeaconVisit beaconVisit : posted) {
            // Visits without a serial number are skipped.
            if (beaconVisit.getSerialNumber() != null) {
                uploadManager.addBeaconVisit(beaconVisit);
            }

        }
    }

    /**
     * Loads visits that never ended or were ranged within the visit gap, oldest lastRangedAt
     * first, and merges them into visitsBySerial.
     */
    private void restoreStoredVisits() {
        Date current = new Date(System.currentTimeMillis());

        // Visits ranged more recently than the gap, e.g. within the last 100 s, count as current.
        Long earliest = current.getTime() - getVisitGapMillis();
        String selection = "endedAt is null or (lastRangedAt > ? and endedAt is not null) order by lastRangedAt asc";
        String[] selectionArgs = {earliest.toString()};

        List<BCBeaconVisit> restored = BCBeaconVisit.getStoredVisitsForSelection(selection, selectionArgs);

        LogHelper.Logger.trace("BCVisitTracker", "loaded %d visits from local store", restored.size());

        List<BCBeaconVisit> updatedVisits = new ArrayList<BCBeaconVisit>();

        for (BCBeaconVisit visit : restored) {
            if (visit.getSerialNumber() == null) {
                continue;
            }

            BCBeaconVisit existing = visitsBySerial.get(visit.getSerialNumber());

            if (existing != null) {
                LogHelper.Logger.trace("BCVisitTracker", "visit %s exists", visit.getSerialNumber());
                // The earlier of the two visits ends when the later one began: a tracked visit at
                // t = 300 s and a stored one at t = 0 give 300, so the stored visit ends at 300 s;
                // a negative gap ends the tracked visit and the stored one replaces it.
                long gaptype = existing.getBeganAt().getTime() - visit.getBeganAt().getTime();
                if (gaptype >= 0) {
                    visit.setEndedAt(existing.getBeganAt());
                    updatedVisits.add(visit);
                } else {
                    existing.setEndedAt(visit.getBeganAt());
                    updatedVisits.add(existing);
                    visitsBySerial.put(visit.getSerialNumber(), visit);
                }
            } else {
                LogHelper.Logger.trace("BCVisitTracker", "visit %s does not exist", visit.getSerialNumber());

                if (visit.getEndedAt() != null) {
                    visit.setIsCurrentlyVisiting(true);
                }
                visitsBySerial.put(visit.getSerialNumber(), visit);
            }
        }

        // Closed visits are queued for upload and then saved together.
        if (updatedVisits.size() > 0) {
            for (BCBeaconVisit updated : updatedVisits) {
                uploadManager.addBeaconVisit(updated);
            }
            visitStore.saveBeaconVisits(updatedVisits);
        }
    }

    /**
     * Returns the time since the last scan plus 40 s, or 40 s when there is no scanner or no scan
     * yet; a scan 60 s ago gives 100000 ms.
     */
    private long getVisitGapMillis() {
        AbstractBeaconScanner scanner = ValteNorSDKService.getBLEScanner();
        if (scanner != null) {
            long lastScanTime = scanner.getLastScanTime();
            if (lastScanTime > 0) {
                LogHelper.Logger.trace("BCVisitTracker", "last scanned at %s", new Date(lastScanTime));
                return System.currentTimeMillis() - lastScanTime + 40 * 1000;
            }
        }

        return 40 * 1000;
    }

    private boolean isStarted() {
        synchronized (started) {
            return started.booleanValue();
        }
    }

    /**
     * With no scanner available the app is treated as being in the background.
     */
    private boolean isInBackground() {
        AbstractBeaconScanner scanner = ValteNorSDKService.getBLEScanner();
        if (scanner != null) {
            return scanner.isInBackground();
        }

        return true;
    }

    /**
     * Putting a key that is already present replaces its observer.
     */
    public void addObserver(Object key, LocationListener2 observer) {
        synchronized (this.visitObservers) {
            visitObservers.put(key, observer);
        }
    }

    public void removeObserver(Object key) {
        synchronized (this.visitObservers) {
            visitObservers.remove(key);
        }
    }

    public void setStarted(boolean started) {
        synchronized (this.started) {
            this.started = started;
        }
    }

    /**
     * A null or empty serial returns null without reading the map.
     */
    public BCBeaconVisit getBeaconVisit(String serialNumber) {
        if (StringUtils.isEmpty(serialNumber)) {
            return null;
        }

        return visitsBySerial.get(serialNumber);
    }
}
