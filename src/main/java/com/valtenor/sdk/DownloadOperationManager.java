/*
 * Runs server download operations for beacons, sites and beacon regions on four background lanes,
 * each with its own concurrent queue, current operation, processing flag and busy flag. The public
 * queue methods build operations through factory methods and enqueue them, most of them only after
 * a duplicate scan of the queued and current operations. A polling thread per lane starts the next
 * operation only while the lane is not busy, and the callbacks clear that flag when the operation
 * finishes. An operation that reports itself as long-running is moved to the long-operation lane,
 * which frees its original lane. Nothing queued runs until startOperationProcessing is called, and
 * stopOperationProcessing interrupts the threads and cancels all queued and current work.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import static com.valtenor.sdk.BCOperation.BCOperationState.BC_OPERATION_FINISHED_STATE;
import static com.valtenor.sdk.BCOperation.BCOperationState.BC_OPERATION_READY_STATE;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID;

/**
 * Each lane follows one cycle: its poll loop takes an operation while not busy, sets busy and
 * executes it, and a callback later clears busy. Only the last known location and the thread
 * handles are static.
 */
class DownloadOperationManager {

    private static final String TAG = "BCDownloadOperationManager";
    /**
     * Guards only lastLocation, so many readers can read the location at once while a writer gets
     * exclusive access.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private static final Lock readLock = lock.readLock();
    private static final Lock writeLock = lock.writeLock();
    private static Location lastLocation;
    /**
     * A null handle means no thread has been started for that lane. startOperationProcessing
     * creates a thread only when the handle is null, and stopOperationProcessing resets it to null
     * so a later start creates a fresh thread.
     */
    private static Thread beaconThread;
    private static Thread siteThread;
    private static Thread beaconRegionThread;
    private static Thread longOperationThread;
    /**
     * Polls every 200 ms and starts a new beacon operation only when the lane is not busy, so at
     * most one beacon operation is started per busy cycle. The loop ends when the processing flag
     * turns false or the thread is interrupted.
     */
    private final Runnable beaconTask = new Runnable() {
        public void run() {
            LogHelper.Logger.trace(TAG, "started mBeaconThread");
            while (getBeaconProcessing() && !Thread.currentThread().isInterrupted()) {
                if ((!getBeaconBusy())) {
                    LogHelper.Logger.trace(TAG, "download-thread-is-running...");
                    processNextBeaconOperation();
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    LogHelper.Logger.trace(TAG, "mBeaconThread interrupted");
                    // Restores the interrupt status that the InterruptedException cleared before
                    // the thread returns, so the thread stays marked as interrupted.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            LogHelper.Logger.trace(TAG, "stopped mBeaconThread");


        }
    };
    /**
     * Same loop as the beacon lane, applied to the site queue and the site busy flag.
     */
    private final Runnable siteTask = new Runnable() {
        public void run() {
            LogHelper.Logger.trace(TAG, "started mSiteThread");
            while (getSiteProcessing() && !Thread.currentThread().isInterrupted()) {
                if ((!getSiteBusy())) {
                    processNextSiteOperation();
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    LogHelper.Logger.trace(TAG, "mSiteThread interrupted");
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            LogHelper.Logger.trace(TAG, "stopped mSiteThread");

        }
    };
    /**
     * Same loop as the beacon lane, applied to the beacon-region queue and its busy flag.
     */
    private final Runnable beaconRegionTask = new Runnable() {
        public void run() {
            LogHelper.Logger.trace(TAG, "started mBeaconRegionThread");
            while (getBeaconRegionProcessing() && !Thread.currentThread().isInterrupted()) {
                if ((!getBeaconRegionBusy())) {
                    processNextBeaconRegionOperation();
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    LogHelper.Logger.trace(TAG, "mBeaconRegionThread interrupted");
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            LogHelper.Logger.trace(TAG, "stopped mBeaconRegionThread");

        }
    };
    /**
     * Polls once per second instead of every 200 ms. It picks up operations that were moved here
     * by onLongRunningOperation or enqueued through enqueueLongOperation.
     */
    private final Runnable longOperationTask = new Runnable() {
        public void run() {
            LogHelper.Logger.trace(TAG, "started mLongOperaionThread");
            while (getLongOperationProcessing() && !Thread.currentThread().isInterrupted()) {
                if ((!getLongOperationBusy())) {
                    LogHelper.Logger.trace(TAG, "long-operation-thread-is-running...");
                    processNextLongOperation();
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LogHelper.Logger.trace(TAG, "mLongOperaionThread interrupted");
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            LogHelper.Logger.trace(TAG, "stopped mLongOperaionThread");

        }
    };
    /**
     * Receives the result of every operation that a lane executes. Success and failure both end in
     * finishProcessingOperation, which is what lets the owning lane's poll loop start its next
     * operation.
     */
    private OperationCallback operationCallback = new OperationCallback() {
        @Override
        public void onSuccess(BCOperation operation, Bundle bundle) {
            LogHelper.Logger.trace(TAG, "OPERATION SUCCEEDED for %s", operation.getOperationType());
            // Only the two single-object types are cached here. A single beacon becomes a
            // one-element update with version 200, and a single site becomes a one-element sync
            // result with status 200. Every other operation type is only marked finished.
            if (operation.getOperationType() == BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                BCBeaconInternal beacon = bundle.getParcelable("ValteNorSDK_BEACON");
                // A missing parcelable under the key skips the caching step but still finishes the
                // operation below.
                if (beacon != null) {
                    BeaconCacheManager beaconCacheManager = ServiceRegistry.getInstance().getApiClient();
                    BeaconUpdateInfo syncResult = new BeaconUpdateInfo();
                    syncResult.setVersion(200);
                    syncResult.setBeacons(Arrays.asList(beacon));
                    beaconCacheManager.handleSyncResult(syncResult);

                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                BCSiteInternal site = bundle.getParcelable("ValteNorSDK_SITE");
                if (site != null) {
                    SiteCacheManager siteCacheManager = ServiceRegistry.getInstance().getBeaconCache();
                    BCSiteSyncResult syncResult = new BCSiteSyncResult();
                    syncResult.setHttpStatusCode(200);
                    syncResult.setSites(Arrays.asList(site));
                    siteCacheManager.cacheSitesFromSyncResult(syncResult);

                }
            }
            // Without this call the busy flag of the lane stays true and that lane never polls
            // another operation.
            finishProcessingOperation(operation);
        }

        // Failures are logged and finished exactly like successes. The operation is not retried or
        // re-queued.
        @Override
        public void onFailure(BCOperation operation, BCError error) {
            LogHelper.Logger.trace(TAG, "OPERATION FAILED for %s with error %s.", operation.getOperationType(), error.toString());
            finishProcessingOperation(operation);
        }

        @Override
        public void onProgress(BCOperation operation, Bundle bundle) {

        }
    };
    /**
     * The listener handed to the three regular lanes. It reports no object count and no request
     * data.
     */
    private ErrorCallback operationListener = new ErrorCallback() {
        @Override
        public int getObjectCount(BCOperation.BCOperationType operationType) {
            return 0;
        }

        @Override
        public Bundle getRequestData(int hint, BCOperation.BCOperationType operationType) {
            return null;
        }

        // Clears the busy flag of the lane the operation came from, so that lane can move on. The
        // isLongOperation flag makes a later finishProcessingOperation clear the long lane's busy
        // flag instead. The state is reset to READY because processNextLongOperation only executes
        // operations that are in that state.
        @Override
        public void onLongRunningOperation(final BCOperation operation) {
            if (operation.isBeaconOperation()) {
                setBeaconBusy(false);
            } else if (operation.isSiteOperation()) {
                setSiteBusy(false);
            } else if (operation.isBeaconRegionOperation()) {
                setBeaconRegionBusy(false);
            }
            // hand the operation over to the long operation queue
            operation.setIsLongOperation(true);
            operation.setOperationState(BC_OPERATION_READY_STATE);
            enqueueLongOperation(operation);
        }
    };
    /**
     * ConcurrentLinkedQueue lets caller threads add operations while the lane thread polls, and
     * lets the duplicate scans iterate without locking.
     */
    private Queue<BCOperation> beaconQueue = new ConcurrentLinkedQueue<BCOperation>();
    private Queue<BCOperation> siteQueue = new ConcurrentLinkedQueue<BCOperation>();
    private Queue<BCOperation> beaconRegionQueue = new ConcurrentLinkedQueue<BCOperation>();
    private Queue<BCOperation> longOperationQueue = new ConcurrentLinkedQueue<BCOperation>();
    /**
     * Each current operation starts as a non-null IdleOperation because its getter and setter
     * synchronize on the field's value, and synchronized on null throws NullPointerException. The
     * duplicate scans also read these fields before any operation has run.
     */
    private volatile BCOperation beaconOperation = new IdleOperation();
    private volatile BCOperation siteOperation = new IdleOperation();
    private volatile BCOperation beaconRegionOperation = new IdleOperation();
    private volatile BCOperation longOperation = new IdleOperation();
    /**
     * Boxed Booleans so the accessors can synchronize on the value. A processing flag keeps its
     * lane's poll loop alive.
     */
    private volatile Boolean beaconProcessing = false;
    private volatile Boolean siteProcessing = false;
    private volatile Boolean beaconRegionProcessing = false;
    private volatile Boolean longOperationProcessing = false;

    /**
     * True from the moment a lane starts executing an operation until finishProcessingOperation,
     * onLongRunningOperation or stopOperationProcessing sets it back to false.
     */
    private volatile Boolean beaconBusy = false;
    private volatile Boolean siteBusy = false;
    private volatile Boolean beaconRegionBusy = false;
    private volatile Boolean longOperationBusy = false;

    public DownloadOperationManager() {
        super();
    }

    /**
     * Static, so every instance shares one location. The write lock excludes concurrent readers
     * during the assignment.
     */
    public static void setLastLocation(Location location) {
        DownloadOperationManager.writeLock.lock();
        try {
            lastLocation = location;
        } finally {
            DownloadOperationManager.writeLock.unlock();
        }
    }

    /**
     * Returns null until setLastLocation has been called with a location.
     */
    public static Location getLastLocation() {
        DownloadOperationManager.readLock.lock();
        try {
            return lastLocation;
        } finally {
            DownloadOperationManager.readLock.unlock();
        }
    }

    /**
     * Fixed value that does not depend on any state. It is not read anywhere in this class.
     */
    public static double getDefaultRadius() {
        return 125.0;
    }

    /**
     * Refuses the all-beacons request when an all-beacons operation that is neither cancelled nor
     * finished is queued in the beacon lane, queued in the long lane, or is the current beacon
     * operation. Because the current operation is never null, a disabled API makes
     * isValidOperation fail here, so nothing is queued in that case.
     */
    private boolean canQueueAllBeaconsForApp() {

        // check already queued beacon operations
        for (BCOperation item : beaconQueue) {
            boolean canQueue = canQueueAllBeacons(item);
            if (!canQueue) {
                return false;
            }
        }
        //check in long operations
        for (BCOperation item : longOperationQueue) {
            boolean canQueue = canQueueAllBeacons(item);
            if (!canQueue) {
                return false;
            }
        }
        // check current beacon operation
        boolean canQueue = canQueueAllBeacons(getBeaconOperation());
        if (!canQueue) {
            return false;
        }
        return true;

    }

    /**
     * Returns true for any operation that is not paginated, because such an operation cannot be a
     * duplicate. An exception thrown while reading the operation is logged and treated as no
     * conflict.
     */
    private boolean canQueueAllBeacons(BCOperation pendingOperation) {
        if (!isValidOperation(pendingOperation)) {
            return false;
        }
        if (pendingOperation instanceof PaginatedRequestOperation) {
            PaginatedRequestOperation op = (PaginatedRequestOperation) pendingOperation;
            try {
                if (op.getOperationType() == BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {
                    if (!op.isCancelled() && !op.isFinished()) {
                        return false;
                    }
                }
            } catch (Exception ex) {
                LogHelper.Logger.error(TAG, ex.toString());
            }
        }
        return true;
    }

    /**
     * Applies the same three-place scan as the all-beacons check, here to the site queue, the long
     * queue and the current site operation.
     */
    private boolean canQueueAllSitesForApp() {

        // check already queued site operations
        for (BCOperation item : this.siteQueue) {
            boolean canQueue = canQueueAllSites(item);
            if (!canQueue) {
                return false;
            }
        }
        // check in long operation queues
        for (BCOperation item : this.longOperationQueue) {
            boolean canQueue = canQueueAllSites(item);
            if (!canQueue) {
                return false;
            }
        }
        // check current site operation
        boolean canQueue = canQueueAllSites(getSiteOperation());
        if (!canQueue) {
            return false;
        }
        return true;

    }

    /**
     * Unlike the beacon variant, this check has no try block, so an exception raised here
     * propagates to queueCacheAllSitesForAppSince.
     */
    private boolean canQueueAllSites(BCOperation pendingOperation) {
        if (!isValidOperation(pendingOperation)) {
            return false;
        }
        if (pendingOperation instanceof PaginatedRequestOperation) {
            PaginatedRequestOperation op = (PaginatedRequestOperation) pendingOperation;
            if (op.getOperationType() == BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
                if (!op.isCancelled() && !op.isFinished()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Scans the beacon queue, the long queue and the current beacon operation. Any unfinished
     * all-beacons or all-access-summaries operation blocks the new request.
     */
    private boolean canQueueCacheAllBeaconAccessSummariesForApp() {
        // check already queued access summary operations
        for (BCOperation item : this.beaconQueue) {
            boolean canQueue = canQueueAllBeaconAccessSummaries(item);
            if (!canQueue) {
                LogHelper.Logger.trace(TAG, "shouldAddOperationForAllBeaconAccessSummariesForApp1 false");
                return false;
            }
        }
        // check in long operation queues
        for (BCOperation item : this.longOperationQueue) {
            boolean canQueue = canQueueAllBeaconAccessSummaries(item);
            if (!canQueue) {
                LogHelper.Logger.trace(TAG, "shouldAddOperationForAllBeaconAccessSummariesForApp3 false");
                return false;
            }
        }
        // check current beacon operation
        boolean canQueue = canQueueAllBeaconAccessSummaries(getBeaconOperation());
        if (!canQueue) {
            return false;
        }
        return true;

    }

    /**
     * A pending all-beacons operation blocks an access-summary request as well. Exceptions here
     * are swallowed without logging and treated as no conflict.
     */
    private boolean canQueueAllBeaconAccessSummaries(BCOperation pendingOperation) {
        if (!isValidOperation(pendingOperation)) {
            return false;
        }
        if (pendingOperation instanceof PaginatedRequestOperation) {
            PaginatedRequestOperation op = (PaginatedRequestOperation) pendingOperation;
            try {
                if (op.getOperationType() == BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP
                        || op.getOperationType() == BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP) {
                    if (!op.isCancelled() && !op.isFinished()) {
                        LogHelper.Logger.trace(TAG, "shouldAddOperationForAllBeaconAccessSummariesForApp2 false");
                        return false;
                    }
                }
            } catch (Exception ex) {
            }
        }
        return true;
    }

    /**
     * Checks only the site queue and the current site operation, not the long queue. For example,
     * a second queueCacheSite("A") call is skipped while a GetObjectsOperation with path "A" is
     * still pending.
     */
    private boolean canQueueSiteWithId(String id) {
        // check already queued operations
        for (BCOperation item : this.siteQueue) {
            boolean canQueue = hasQueuedSiteId(item, id);
            if (!canQueue) {
                return false;
            }
        }
        // check current site operation
        boolean canQueue = hasQueuedSiteId(getSiteOperation(), id);
        if (!canQueue) {
            return false;
        }
        return true;
    }

    /**
     * Despite the name, this returns true when the new site request may be queued and false when a
     * matching pending request exists or the operation is invalid. The site id is compared with
     * the operation's path.
     */
    private boolean hasQueuedSiteId(BCOperation pendingOperation, String id) {
        if (!isValidOperation(pendingOperation)) {
            return false;
        }
        if (pendingOperation instanceof GetObjectsOperation) {
            GetObjectsOperation op = (GetObjectsOperation) pendingOperation;

            if (op.getOperationType() == BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                if (op.getPath().equals(id) && !op.isCancelled() && !op.isFinished()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Called by queueCacheBeaconAccessSummariesInSite. It is blocked by a pending beacons-in-site
     * operation or a pending access-summaries-in-site operation for the same site.
     */
    private boolean canQueueBeaconsInSite(String siteID) {
        // check already queued operations
        for (BCOperation item : this.beaconQueue) {
            boolean canQueue = hasQueuedBeaconsInSite(item, siteID);
            if (!canQueue) {
                return false;
            }
        }
        // check in long operation queues
        for (BCOperation item : this.longOperationQueue) {
            boolean canQueue = hasQueuedBeaconsInSite(item, siteID);
            if (!canQueue) {
                return false;
            }
        }
        // check current beacon operation
        boolean canQueue = hasQueuedBeaconsInSite(getBeaconOperation(), siteID);
        if (!canQueue) {
            return false;
        }
        return true;
    }

    private boolean hasQueuedBeaconsInSite(BCOperation pendingOperation, String siteID) {
        if (!isValidOperation(pendingOperation)) {
            return false;
        }
        if (pendingOperation instanceof PaginatedRequestOperation) {
            PaginatedRequestOperation op = (PaginatedRequestOperation) pendingOperation;
            try {
                // A blank site id counts as a conflict, so nothing is queued. The public caller
                // has already thrown an exception on a blank id before reaching this point.
                if (StringUtils.isBlank(siteID)) {
                    return false;
                }
                if (op.getOperationType() == BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID
                        || op.getOperationType() == BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {

                    // Calling equals on the argument side means a null site id on the operation
                    // simply does not match.
                    if (siteID.equals(op.getSiteId())) {
                        if (!op.isCancelled() && !op.isFinished()) {
                            return false;
                        }
                    }
                }
            } catch (Exception ex) {
                LogHelper.Logger.trace(TAG, ex.toString());
            }
        }
        return true;
    }

    /**
     * Called by queueCacheBeaconsInSiteSince. Only a pending beacons-in-site operation for the
     * same site blocks the request.
     */
    private boolean canQueueBeaconAccessSummariesInSite(String id) {
        // check already queued operations
        for (BCOperation item : this.beaconQueue) {
            boolean canQueue = hasQueuedBeaconAccessSummariesInSite(item, id);
            if (!canQueue) {
                return false;
            }
        }
        // check in long operation queues
        for (BCOperation item : this.longOperationQueue) {
            boolean canQueue = hasQueuedBeaconAccessSummariesInSite(item, id);
            if (!canQueue) {
                return false;
            }
        }
        // check current beacon operation
        boolean canQueue = hasQueuedBeaconAccessSummariesInSite(getBeaconOperation(), id);
        if (!canQueue) {
            return false;
        }
        return true;
    }

    private boolean hasQueuedBeaconAccessSummariesInSite(BCOperation pendingOperation, String id) {
        if (!isValidOperation(pendingOperation)) {
            return false;
        }
        if (pendingOperation instanceof PaginatedRequestOperation) {
            PaginatedRequestOperation op = (PaginatedRequestOperation) pendingOperation;
            try {
                if (op.getOperationType() == BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID) {
                    // If the operation's site id is null, the resulting NullPointerException is
                    // caught below, logged, and treated as no conflict.
                    if (op.getSiteId().equals(id)) {
                        if (!op.isCancelled() && !op.isFinished()) {
                            return false;
                        }
                    }
                }
            } catch (Exception ex) {
                LogHelper.Logger.error(TAG, ex.toString());
            }
        }
        return true;
    }


    /**
     * Skips the request when an unfinished nearby-by-Bluetooth-address operation for the same
     * address exists in the beacon queue, in the long queue, or as the current beacon operation.
     */
    private boolean canQueueNearbyBluetoothAddress(String address) {
        // check already queued operations
        for (BCOperation item : beaconQueue) {
            boolean canQueue = hasQueuedBluetoothAddress(item, address);
            if (!canQueue) {
                return false;
            }
        }
        // check in long operation queues
        for (BCOperation item : longOperationQueue) {
            boolean canQueue = hasQueuedBluetoothAddress(item, address);
            if (!canQueue) {
                return false;
            }
        }
        // check current beacon operation
        boolean canQueue = hasQueuedBluetoothAddress(getBeaconOperation(), address);
        if (!canQueue) {
            return false;
        }

        return true;
    }

    private boolean hasQueuedBluetoothAddress(BCOperation pendingOperation, String address) {

        if (!isValidOperation(pendingOperation)) {
            return false;
        }
        if (pendingOperation instanceof PaginatedRequestOperation) {
            PaginatedRequestOperation op = (PaginatedRequestOperation) pendingOperation;
            try {
                if (op.getOperationType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                    // A null address on the operation throws here. The exception is logged and the
                    // request is allowed to be queued.
                    if (op.getBluetoothAddress().equals(address) && !op.isCancelled() && !op.isFinished()) {
                        return false;
                    }
                }
            } catch (Exception ex) {
                LogHelper.Logger.error(TAG, ex.toString());
            }
        }
        return true;
    }

    /**
     * Applies the same three-place scan as the Bluetooth address check, keyed by the iBeacon key.
     */
    private boolean canQueueNearbyIbeaconKey(String key) {
        // check already queued operations
        for (BCOperation item : this.beaconQueue) {
            boolean canQueue = hasQueuedIbeaconKey(item, key);
            if (!canQueue) {
                return false;
            }
        }
        // check in long operation queues
        for (BCOperation item : this.longOperationQueue) {
            boolean canQueue = hasQueuedIbeaconKey(item, key);
            if (!canQueue) {
                return false;
            }
        }
        // check current beacon operation
        boolean canQueue = hasQueuedIbeaconKey(getBeaconOperation(), key);
        if (!canQueue) {
            return false;
        }
        return true;

    }

    private boolean hasQueuedIbeaconKey(BCOperation pendingOperation, String key) {
        if (!isValidOperation(pendingOperation)) {
            return false;
        }
        if (pendingOperation instanceof PaginatedRequestOperation) {
            PaginatedRequestOperation op = (PaginatedRequestOperation) pendingOperation;
            try {
                if (op.getOperationType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                    if (op.getIbeaconKey().equals(key) && !op.isCancelled() && !op.isFinished()) {
                        return false;
                    }
                }
            } catch (Exception ex) {
                LogHelper.Logger.error(TAG, ex.toString());
            }
        }
        return true;
    }

    /**
     * Checks only the beacon queue and the current beacon operation. Operations in the long queue
     * are not considered.
     */
    private boolean canQueueNearbyEddystoneUid(String key) {
        // check already queued operations
        for (BCOperation item : this.beaconQueue) {
            boolean canQueue = hasQueuedEddystoneUid(item, key);
            if (!canQueue) {
                return false;
            }
        }
        // check current beacon operation
        boolean canQueue = hasQueuedEddystoneUid(getBeaconOperation(), key);
        if (!canQueue) {
            return false;
        }
        return true;

    }

    private boolean hasQueuedEddystoneUid(BCOperation pendingOperation, String key) {
        if (!isValidOperation(pendingOperation)) {
            return false;
        }
        if (pendingOperation instanceof PaginatedRequestOperation) {
            PaginatedRequestOperation op = (PaginatedRequestOperation) pendingOperation;
            try {
                if (op.getOperationType() == BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID) {
                    // Null-checks the operation's UID first, so a missing UID never matches the
                    // key.
                    if (op.getEddystoneUid() != null && op.getEddystoneUid().equals(key)) {
                        if (!op.isCancelled() && !op.isFinished()) {
                            return false;
                        }
                    }
                }
            } catch (Exception ex) {
                LogHelper.Logger.error(TAG, ex.toString());
            }
        }
        return true;
    }

    /**
     * These accessors lock whichever object the field currently holds, which is why the field must
     * never be null. The volatile modifier on the field is what publishes a new reference to other
     * threads.
     */
    private void setBeaconOperation(BCOperation op) {
        synchronized (beaconOperation) {
            beaconOperation = op;
        }
    }

    private BCOperation getBeaconOperation() {
        synchronized (beaconOperation) {
            return beaconOperation;
        }
    }

    private void setSiteOperation(BCOperation op) {
        synchronized (siteOperation) {
            siteOperation = op;
        }
    }

    private BCOperation getSiteOperation() {
        synchronized (siteOperation) {
            return siteOperation;
        }
    }

    private void setBeaconRegionOperation(BCOperation op) {
        synchronized (beaconRegionOperation) {
            beaconRegionOperation = op;
        }
    }

    private void setLongOperation(BCOperation op) {
        synchronized (longOperation) {
            longOperation = op;
        }
    }

    private BCOperation getBeaconRegionOperation() {
        synchronized (beaconRegionOperation) {
            return beaconRegionOperation;
        }
    }

    private BCOperation getLongOperation() {
        synchronized (longOperation) {
            return longOperation;
        }
    }

    /**
     * Each processing accessor locks the boxed flag value and unboxes it on return.
     */
    private boolean getBeaconProcessing() {
        synchronized (beaconProcessing) {
            return beaconProcessing;
        }
    }

    private void setBeaconProcessing(boolean val) {
        synchronized (beaconProcessing) {
            beaconProcessing = val;
        }
    }

    private boolean getSiteProcessing() {
        synchronized (siteProcessing) {
            return siteProcessing;
        }
    }

    private void setSiteProcessing(boolean val) {
        synchronized (siteProcessing) {
            siteProcessing = val;
        }
    }

    private boolean getBeaconRegionProcessing() {
        synchronized (beaconRegionProcessing) {
            return beaconRegionProcessing;
        }
    }

    private void setBeaconRegionProcessing(boolean val) {
        synchronized (beaconRegionProcessing) {
            beaconRegionProcessing = val;
        }
    }

    private boolean getLongOperationProcessing() {
        synchronized (longOperationProcessing) {
            return longOperationProcessing;
        }
    }

    private void setLongOperationProcessing(boolean val) {
        synchronized (longOperationProcessing) {
            longOperationProcessing = val;
        }
    }

    private boolean getBeaconBusy() {
        synchronized (beaconBusy) {
            return beaconBusy;
        }
    }

    /**
     * Public so code outside the lane threads can release or claim the beacon lane.
     */
    public void setBeaconBusy(boolean val) {
        synchronized (beaconBusy) {
            beaconBusy = val;
        }
    }

    private boolean getSiteBusy() {
        synchronized (siteBusy) {
            return siteBusy;
        }
    }

    public void setSiteBusy(boolean val) {
        synchronized (siteBusy) {
            siteBusy = val;
        }
    }

    private boolean getBeaconRegionBusy() {
        synchronized (beaconRegionBusy) {
            return beaconRegionBusy;
        }
    }

    public void setBeaconRegionBusy(boolean val) {
        synchronized (beaconRegionBusy) {
            beaconRegionBusy = val;
        }
    }

    private boolean getLongOperationBusy() {
        synchronized (longOperationBusy) {
            return longOperationBusy;
        }
    }

    public void setLongOperationBusy(boolean val) {
        synchronized (longOperationBusy) {
            longOperationBusy = val;
        }
    }

    /**
     * Routes the flag to the long lane when the operation was moved there. A moved beacon
     * operation therefore frees the long lane and leaves the beacon lane untouched.
     */
    public void setBeaconOperationBusy(BCOperation operation, boolean isBusy) {
        if (operation.isLongOperation()) {
            setLongOperationBusy(isBusy);
        } else {
            setBeaconBusy(isBusy);
        }
    }

    public void setSiteOperationBusy(BCOperation operation, boolean isBusy) {
        if (operation.isLongOperation()) {
            setLongOperationBusy(isBusy);
        } else {
            setSiteBusy(isBusy);
        }
    }

    public void setBeaconRegionOperationBusy(BCOperation operation, boolean isBusy) {
        if (operation.isLongOperation()) {
            setLongOperationBusy(isBusy);
        } else {
            setBeaconRegionBusy(isBusy);
        }
    }

    /**
     * Adds without any duplicate check. The public queue methods decide whether to call it.
     */
    private void enqueueBeaconOperation(BCOperation operation) {
        beaconQueue.add(operation);
    }

    private void enqueueSiteOperation(BCOperation operation) {
        siteQueue.add(operation);
    }

    private void enqueueBeaconRegionOperation(BCOperation operation) {
        beaconRegionQueue.add(operation);
    }

    public void enqueueLongOperation(BCOperation operation) {
        longOperationQueue.add(operation);
    }

    /**
     * Setting the finished state also makes the duplicate scans stop treating this operation as
     * pending. If the operation belongs to none of the three kinds, no busy flag is cleared.
     */
    private void finishProcessingOperation(BCOperation operation) {
        LogHelper.Logger.trace(TAG, "finishProcessingOperation %s", operation.getOperationType());
        operation.setOperationState(BC_OPERATION_FINISHED_STATE);
        if (operation.isBeaconOperation()) {
            this.setBeaconOperationBusy(operation, false);
        } else if (operation.isSiteOperation()) {
            this.setSiteOperationBusy(operation, false);
        } else if (operation.isBeaconRegionOperation()) {
            this.setBeaconRegionOperationBusy(operation, false);
        }
    }

    /**
     * The polled operation becomes current even when it is not READY. In that case it is dropped
     * without being executed or cancelled. A cancelled operation is not re-queued either.
     */
    private void processNextBeaconOperation() {
        BCOperation op = beaconQueue.poll();

        if (op == null) {
            return;
        }
        // The count is read after poll, so it excludes the operation that was just taken.
        LogHelper.Logger.trace(TAG, "access_summaries_op_check: total ops:%d,current op:%s", beaconQueue.size(), op.getOperationType());

        setBeaconOperation(op);
        if (getBeaconOperation().getOperationState() == BC_OPERATION_READY_STATE) {
            if (isExecutableOperation(getBeaconOperation())) {
                if (getBeaconOperation().canExecute()) {
                    LogHelper.Logger.trace(TAG, "processNextBeaconOperationInQueue %d", beaconQueue.size());
                    // Busy is set before execute because a callback that fires during execute
                    // clears it. If busy were set afterwards, that clear would be overwritten and
                    // the lane would stall.
                    setBeaconBusy(true);
                    getBeaconOperation().setOperationState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    getBeaconOperation().execute(operationCallback, operationListener);
                } else {
                    getBeaconOperation().cancel();
                }
            } else {
                getBeaconOperation().cancel();
            }
        }
    }

    /**
     * Same selection and execution steps as the beacon lane, using the site queue and the site
     * busy flag.
     */
    private void processNextSiteOperation() {
        BCOperation op = siteQueue.poll();

        if (op == null) {
            return;
        }
        setSiteOperation(op);
        if (getSiteOperation().getOperationState() == BC_OPERATION_READY_STATE) {
            if (isExecutableOperation(getSiteOperation())) {
                if (getSiteOperation().canExecute()) {
                    LogHelper.Logger.trace(TAG, "processNextSiteOperationInQueue %d", siteQueue.size());
                    setSiteBusy(true);
                    getSiteOperation().setOperationState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    getSiteOperation().execute(operationCallback, operationListener);
                } else {
                    getSiteOperation().cancel();
                }
            } else {
                getSiteOperation().cancel();
            }
        }
    }

    /**
     * Same selection and execution steps as the beacon lane, using the beacon-region queue and its
     * busy flag.
     */
    private void processNextBeaconRegionOperation() {
        BCOperation op = beaconRegionQueue.poll();

        if (op == null) {
            return;
        }
        setBeaconRegionOperation(op);
        if (getBeaconRegionOperation().getOperationState() == BC_OPERATION_READY_STATE) {
            if (isExecutableOperation(getBeaconRegionOperation())) {
                if (getBeaconRegionOperation().canExecute()) {

                    LogHelper.Logger.trace(TAG, "processNextBeaconRegionOperationInQueue %d", beaconRegionQueue.size());
                    setBeaconRegionBusy(true);
                    getBeaconRegionOperation().setOperationState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    getBeaconRegionOperation().execute(operationCallback, operationListener);
                } else {
                    getBeaconRegionOperation().cancel();
                }
            } else {
                getBeaconRegionOperation().cancel();
            }
        }
    }

    /**
     * Executes with a null listener, so an operation running in this lane cannot be handed over as
     * long-running again through operationListener.
     */
    private void processNextLongOperation() {
        BCOperation op = longOperationQueue.poll();

        if (op == null) {
            return;
        }
        setLongOperation(op);
        LogHelper.Logger.trace(TAG, "long_op_check: total ops:%d,current op:%s", beaconQueue.size(), op.getOperationType());
        if (getLongOperation().getOperationState() == BC_OPERATION_READY_STATE) {
            if (isExecutableOperation(getLongOperation())) {
                if (getLongOperation().canExecute()) {
                    LogHelper.Logger.trace(TAG, "processNextLongOperationInQueue %d", longOperationQueue.size());
                    setLongOperationBusy(true);
                    getLongOperation().setOperationState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                    getLongOperation().execute(operationCallback, null);
                } else {
                    getLongOperation().cancel();
                }
            } else {
                getLongOperation().cancel();
            }
        }
    }

    /**
     * Fails for every operation when API use is switched off in settings. This makes every
     * duplicate check return false and stops the guarded queue methods from enqueueing.
     */
    private boolean isValidOperation(BCOperation pendingOperation) {
        if (!ServiceRegistry.getInstance().getSettingsStore().isUseApi()) {
            return false;
        } else if (pendingOperation == null) {
            return false;
        }
        return true;
    }

    /**
     * Adds two requirements to the validity test: the app token must be verified and the device
     * must report connectivity. Failing any one of them makes the lane cancel the operation
     * instead of running it.
     */
    private boolean isExecutableOperation(BCOperation pendingOperation) {

        if (!ServiceRegistry.getInstance().getSettingsStore().isUseApi()) {
            return false;
        } else if (ValteNorSDK.getAppTokenVerificationStatus() != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            return false;
        } else if (!ConnectivityUtils.isConnected(ValteNorSDKService.getServiceContext())) {
            return false;
        } else if (pendingOperation == null) {
            return false;
        }
        return true;
    }

/* Queue Operations ********************************************************/

    /**
     * Cancels all active operations and clears the queues
     */
    private void clearAllQueues() {
        // Each operation is cancelled before its queue is cleared, so anything holding a reference
        // sees it cancelled. The current operations are cancelled but remain in their fields.
        for (BCOperation op : beaconQueue) {
            op.cancel();
        }
        beaconQueue.clear();

        for (BCOperation op : siteQueue) {
            op.cancel();
        }
        siteQueue.clear();

        for (BCOperation op : beaconRegionQueue) {
            op.cancel();
        }
        beaconRegionQueue.clear();

        for (BCOperation op : longOperationQueue) {
            op.cancel();
        }
        longOperationQueue.clear();

        if (getBeaconOperation() != null) {
            getBeaconOperation().cancel();
        }
        if (getSiteOperation() != null) {
            getSiteOperation().cancel();
        }
        if (getBeaconRegionOperation() != null) {
            getBeaconRegionOperation().cancel();
        }
        if (getLongOperation() != null) {
            getLongOperation().cancel();
        }
    }

    /**
     * A null key throws an exception. A duplicate key is skipped silently, with no log entry.
     */
    public void queueCacheBeaconsNearbyIbeaconKey(String ibeaconKey) throws Exception {

        if (!isEnabled()) {
            return;
        }
        if (ibeaconKey == null) {
            throw new Exception("Expected String is null");
        }
        if (canQueueNearbyIbeaconKey(ibeaconKey)) {
            enqueueBeaconOperation(PaginatedRequestOperation.forIbeaconKey(ibeaconKey));
        }
    }

    /**
     * Has no duplicate check and no null check, so every call adds an operation. Exceptions from
     * the factory are logged and swallowed.
     */
    public void queueCacheBeaconRegion(String regionId) {
        if (!isEnabled()) {
            return;
        }
        try {
            enqueueBeaconRegionOperation(PaginatedRequestOperation.forBeaconRegions(regionId));

        } catch (Exception ex) {
            LogHelper.Logger.error(TAG, ex.toString());
        }
    }

    /**
     * Adds to siteQueue directly instead of going through enqueueSiteOperation. The effect is the
     * same.
     */
    public void queueCacheSite(String siteId) throws Exception {

        if (!isEnabled()) {
            return;
        }
        if (siteId == null) {
            throw new Exception("Expected String is null");
        }
        if (canQueueSiteWithId(siteId)) {
            siteQueue.add(GetObjectsOperation.forSiteId(siteId));
        }
    }

    /**
     * Has no duplicate check, so each call adds a nearby-sites operation for the given location.
     */
    public void queueCacheSitesNearLocation(Location location) throws Exception {
        if (!isEnabled()) {
            return;
        }
        if (location == null) {
            throw new Exception("Expected Location is null");
        }
        enqueueSiteOperation(PaginatedRequestOperation.forSitesNearby(location));
    }

    public void queueCacheBeaconsNearbyEddystoneUid(String eddystoneUid) throws Exception {

        if (!isEnabled()) {
            return;
        }
        // The UID must be non-blank and exactly 32 characters long. For example, a 31-character
        // string throws an exception, while a 32-character string continues to the duplicate
        // check.
        if (StringUtils.isBlank(eddystoneUid) || eddystoneUid.length() != 32) {
            throw new Exception("Eddystone UID is null or length is not 32.");
        }
        if (canQueueNearbyEddystoneUid(eddystoneUid)) {
            enqueueBeaconOperation(PaginatedRequestOperation.forEddystoneUid(eddystoneUid));
        }
    }

    /**
     * Queue request to cache Bluetooth Address
     *
     * @param bluetoothAddress
     */
    public void queueCacheBeaconsNearbyBluetoothAddress(String bluetoothAddress) throws Exception {

        // The duplicate check matches the address exactly. A non-null but differently formatted
        // address counts as a new request.
        if (!isEnabled()) {
            return;
        }
        if (bluetoothAddress == null) {
            throw new Exception("Expected String is null");
        }
        if (canQueueNearbyBluetoothAddress(bluetoothAddress)) {
            enqueueBeaconOperation(PaginatedRequestOperation.forBluetoothAddress(bluetoothAddress));
        }
    }

    /**
     * The request is skipped while an all-beacons or all-access-summaries operation is pending.
     * Exceptions from the factory are logged as traces.
     */
    public void queueCacheAllBeaconAccessSummariesForApp() {
        if (!isEnabled()) {
            return;
        }
        if (canQueueCacheAllBeaconAccessSummariesForApp()) {
            try {
                enqueueBeaconOperation(PaginatedRequestOperation.forAllAccessSummaries());
                LogHelper.Logger.trace(TAG, "add operation cacheAllBeaconAccessSummariesForApp");

            } catch (Exception ex) {
                LogHelper.Logger.trace(TAG, ex.toString());
            }
        } else {
            LogHelper.Logger.trace(TAG, "skip operation cacheAllBeaconAccessSummariesForApp");
        }
    }

    /**
     * Passes the date through to the factory unchanged. Duplicates are detected by operation type
     * only, not by date.
     */
    public void queueCacheAllBeaconsForAppSince(Date modified) {
        if (!isEnabled()) {
            return;
        }
        if (canQueueAllBeaconsForApp()) {
            enqueueBeaconOperation(PaginatedRequestOperation.forAllBeaconsModifiedAfter(modified));
        }
    }

    public void queueCacheBeaconsInSiteSince(String siteId, Date modified) throws Exception {

        if (!isEnabled()) {
            return;
        }
        // Only null is rejected here, so an empty id reaches the duplicate check.
        if (siteId == null) {
            throw new Exception("Expected String is null");
        }
        if (canQueueBeaconAccessSummariesInSite(siteId)) {
            enqueueBeaconOperation(PaginatedRequestOperation.forSiteBeaconsModifiedAfter(siteId, modified));
        }
    }

    /**
     * A blank id throws an exception. The duplicate check blocks on pending beacons-in-site or
     * access-summaries-in-site operations for the same site.
     */
    public void queueCacheBeaconAccessSummariesInSite(String siteId) throws Exception {

        if (!isEnabled()) {
            return;
        }
        if (StringUtils.isBlank(siteId)) {
            throw new Exception("site id is null");
        }
        if (canQueueBeaconsInSite(siteId)) {
            enqueueBeaconOperation(PaginatedRequestOperation.forSiteAccessSummaries(siteId));

        }
    }

    /**
     * Skipped while an unfinished all-sites operation is queued, is in the long queue, or is the
     * current site operation.
     */
    public void queueCacheAllSitesForAppSince(Date modified) {
        if (!isEnabled()) {
            return;
        }
        if (canQueueAllSitesForApp()) {
            enqueueSiteOperation(PaginatedRequestOperation.forAllSitesModifiedAfter(modified));
        }
    }

    /**
     * Each lane is started independently. A lane whose processing flag is already true is left
     * alone, and a thread is created only when no handle exists. Every thread runs at minimum
     * priority.
     */
    public void startOperationProcessing() {

        LogHelper.Logger.trace(TAG, "startProcessingOperationQueues");

        if (!getBeaconProcessing()) {
            setBeaconProcessing(true);
            if (beaconThread == null) {
                beaconThread = new Thread(beaconTask, "DownloadOperationManagerBeaconThread");
                beaconThread.setPriority(Thread.MIN_PRIORITY);
                beaconThread.start();
            }
        }

        if (!getSiteProcessing()) {
            setSiteProcessing(true);
            if (siteThread == null) {
                siteThread = new Thread(siteTask, "DownloadOperationManagerSiteThread");
                siteThread.setPriority(Thread.MIN_PRIORITY);
                siteThread.start();
            }
        }

        if (!getBeaconRegionProcessing()) {
            setBeaconRegionProcessing(true);
            if (beaconRegionThread == null) {
                beaconRegionThread = new Thread(beaconRegionTask, "DownloadOperationManagerBeaconRegionThread");
                beaconRegionThread.setPriority(Thread.MIN_PRIORITY);
                beaconRegionThread.start();
            }
        }

        if (!getLongOperationProcessing()) {
            setLongOperationProcessing(true);
            if (longOperationThread == null) {
                longOperationThread = new Thread(longOperationTask, "DownloadOperationManagerLongOperationThread");
                longOperationThread.setPriority(Thread.MIN_PRIORITY);
                longOperationThread.start();
            }
        }
    }

    /**
     * Clearing the flag and interrupting the thread together end the poll loop, whether the thread
     * is checking the flag or sleeping. Busy is reset so a later start does not find the lane
     * stuck. Callbacks from an operation that is still executing can arrive after this method
     * returns.
     */
    public void stopOperationProcessing() {

        LogHelper.Logger.trace(TAG, "stopProcessingOperationQueues");

        if (getBeaconProcessing()) {
            setBeaconProcessing(false);
            if (beaconThread != null) {
                beaconThread.interrupt();
                beaconThread = null;
            }

            setBeaconBusy(false);
        }

        if (getSiteProcessing()) {
            setSiteProcessing(false);
            if (siteThread != null) {
                siteThread.interrupt();
                siteThread = null;
            }
            setSiteBusy(false);
        }

        if (getBeaconRegionProcessing()) {
            setBeaconRegionProcessing(false);
            if (beaconRegionThread != null) {
                beaconRegionThread.interrupt();
                beaconRegionThread = null;
            }
            setBeaconRegionBusy(false);
        }

        if (getLongOperationProcessing()) {
            setLongOperationProcessing(false);
            if (longOperationThread != null) {
                longOperationThread.interrupt();
                longOperationThread = null;
            }
            setLongOperationBusy(false);
        }

        // Runs after the threads are stopped, so no lane can poll an operation while the queues
        // are being cancelled and cleared.
        clearAllQueues();
    }

    /**
     * Always true, so the isEnabled guards in the queue methods never return early.
     */
    private boolean isEnabled() {
        return true;
    }
}
