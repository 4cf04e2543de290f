package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * The following class is used to keep a history of scanned beacons.
 * Beacons will be kept as active while they continue to be scanned.
 * When a beacon is not present in scanner results, the beacon will be marked inactive.
 * When enough scans have occurred for the beacon to be inactive it will be marked as exited.
 * </p>
 */
class ExitMonitor {

    // Maintains a list of beacons which are tracked.
    private Map<String, UploadRecord> trackedBeacons = new ConcurrentHashMap<>();

    // Listeners notified when beacons have exited
    private Map<String, BeaconsLostListener> exitListeners = new ConcurrentHashMap<>();

    /**
     * On service start, persisted visit statuses are restored into memory, then cleared from
     * storage. Afterwards only newly heard beacons are saved again.
     */
    private IValteNorSDKServiceCallback serviceCallback = new IValteNorSDKServiceCallback() {

        @Override
        public void onDidStartService() {
            LogHelper.Logger.trace("BCExitMonitor", "onDidStartService");

            // Check database for records before clearing
            final LocalStorageManager eventQueue = ServiceRegistry.getInstance().getEventQueue();
            final List<UploadRecord> records = eventQueue.findVisitStatuses("", null);
            // Locked so restoring cannot interleave with a scan pass over the same map.
            synchronized (trackedBeacons) {
                for (final UploadRecord record : records) {
                    trackedBeacons.put(record.getLabel(), record);
                }
            }
            eventQueue.clearVisitStatus();
        }

        @Override
        public void onDidStopService() {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }

        @Override
        public void onScanResult(String requestId) {
        }

        @Override
        public void onScanStart(String requestId, long timestamp) {

        }

        @Override
        public void onScanStop(String scanToken, long timestamp) {

        }
    };

    private AbstractBeaconScanner sdkService;

    public ExitMonitor() {}

    /**
     *
     * @return number of missed scans after which a beacon is considered exited.
     */
    private long getScanIntervalSeconds() {
        // Caches the scanner on first success. Until one exists, every call retries the lookup.
        if (sdkService == null) {
            sdkService = ValteNorSDKService.getBLEScanner();
        }
        if (sdkService == null) {
            // With no scanner, the limit is 3 missed scans.
            return 3 + 0L;
        }

        final long scanIntervalSeconds;
        // limit depends on the scanner's application state code
        switch(sdkService.getApplicationState()) {
            case 1:
            case 3:
            case 4:
                scanIntervalSeconds = 20 + 0l;
                break;

            case 2:
                scanIntervalSeconds = 3 + 0l;
                break;

            default:
                scanIntervalSeconds = 40 + 0l;
                break;
        }

        return scanIntervalSeconds ;
    }

    public void register() {
        ValteNorSDKService.registerServiceCallback(getClass().getName(), serviceCallback);
    }

    /**
     * Adds a listener to be notified when a beacon exit is detected.
     * @param key unique identifier for listener.
     * @param listener to be notified.
     */
    public void addListener(final String key, final BeaconsLostListener listener) {
        synchronized (exitListeners) {
            exitListeners.put(key, listener);
        }
    }

    /**
     * Removes a listener from notifications of beacon exits.
     * @param key unique identifier for listener.
     */
    public void removeListener(final String key) {
        synchronized (exitListeners) {
            exitListeners.remove(key);
        }
    }

    /**
     * Called when beacons are discovered from scans.
     * @param beacons collection of discovered beacons.
     */
    public void onBeaconsScanned(final List<? extends BCBeacon> beacons) {
        // Beacons without a serial number are never tracked. For duplicate serial numbers, the
        // last beacon in the list wins.
        final Map<String, BCBeaconInternal> beaconMap = new HashMap<>();
        final List<String> exitBeacons = new ArrayList<>();
        for (final BCBeacon beacon : beacons) {
            if (beacon.getSerialNumber() != null)
                beaconMap.put(beacon.getSerialNumber(), (BCBeaconInternal) beacon);
        }
        final Set<String> beaconSerialNumbers = beaconMap.keySet();
        // The whole pass holds the lock, so a beacon's counter update and the new-beacon check see
        // one consistent map.
        synchronized (trackedBeacons) {
            final Date currentDate = new Date();
            // Increment counters for currently tracked beacons by 1 with missing beacons
            for(final String trackedSerialNumber : trackedBeacons.keySet()) {
                final UploadRecord visitStatus = trackedBeacons.get(trackedSerialNumber);
                if (beaconSerialNumbers.contains(trackedSerialNumber)) {
                    // Mark beacon as active
                    visitStatus.setRetryCount(0);
                    visitStatus.setTimestamp(currentDate);
                    visitStatus.setPriority(1);
                } else if (visitStatus.getPriority() != 2) {
                    // Mark as inactive, don't increment if notified as exited
                    visitStatus.setRetryCount(visitStatus.getRetryCount() + 1);
                    // Example: with a limit of 3, the fourth consecutive missed scan (count 4 > 3)
                    // marks the exit, and it is reported once.
                    if (hasExited(visitStatus, currentDate)) {
                        exitBeacons.add(trackedSerialNumber);
                        visitStatus.setPriority(2);
                        LogHelper.Logger.trace("BCExitMonitor", "exiting beacon %s", trackedSerialNumber);
                    }
                }
            }

            // Find additional beacons
            final Set<String> trackedBeaconsSet = new HashSet<>(trackedBeacons.keySet());
            for (final String beaconSerial : beaconSerialNumbers) {
                if (!trackedBeaconsSet.contains(beaconSerial)) {
                    final UploadRecord visitStatus = new UploadRecord(currentDate, beaconSerial);
                    trackedBeacons.put(beaconSerial, visitStatus);
                    // Only new beacons are persisted here. Counter and priority changes to tracked
                    // beacons are not saved in this method.
                    ServiceRegistry.getInstance().getEventQueue().saveVisitStatus(visitStatus);
                    LogHelper.Logger.trace("BCExitMonitor", "First heard %s", beaconSerial);
                }
            }
        }
        // Listeners run after the tracking lock is released. Each listener receives the same
        // exitBeacons list.
        if (exitBeacons.size() > 0) {
            synchronized (exitListeners) {
                for (final BeaconsLostListener listener : exitListeners.values()) {
                    listener.onBeaconsLost(exitBeacons);
                }
            }
        }
    }

    /**
     * Beacon has exited once it has been missing from more scans than the current limit.
     * @param visitStatus tracked status of the beacon
     * @param currentDate time of the current scan
     * @return true if beacon has exited.
     */
    private boolean hasExited(final UploadRecord visitStatus, final Date currentDate) {
        if (visitStatus == null) return false;
        // Compares a missed-scan count against the limit, not elapsed time. The limit is read
        // again on every call, so it follows state changes.
        return visitStatus.getRetryCount() > getScanIntervalSeconds();
    }
}
