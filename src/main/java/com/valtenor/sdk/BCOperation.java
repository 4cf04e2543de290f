/*
 * Base for API request operations, each carrying a type, a path, a long-operation flag and a
 * lifecycle state that starts as ready. canExecute allows a run only in the ready state with a
 * type set, and cancel moves the state to cancelled, so callers that check canExecute do not run a
 * cancelled or finished operation. The classification methods test the type against fixed groups,
 * and BEACON_TYPES and NEARBY_TYPES are shared by several of them. Subclasses do the work by
 * overriding one of the two execute overloads, and the callback form falls back to the plain one.
 */
package com.valtenor.sdk;

import static com.valtenor.sdk.BCOperation.BCOperationType.*;

import java.util.Arrays;
import java.util.List;

/**
 * One request to the ValteNor API. The type decides which queue, cache and result keys it uses.
 */
abstract class BCOperation {

    /**
     * canExecute passes only in READY; cancel sets CANCELLED itself, while every other state comes
     * in through setOperationState.
     */
    enum BCOperationState {
        BC_OPERATION_READY_STATE,
        BC_OPERATION_EXECUTING_STATE,
        BC_OPERATION_FINISHED_STATE,
        BC_OPERATION_CANCELLED_STATE
    }

    /**
     * The lists and predicates below group these; a type in none of the groups makes every
     * predicate return false.
     */
    enum BCOperationType {
        BC_OPERATION_TYPE_START_PURRING, BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN, BC_OPERATION_TYPE_VERIFY_CREDENTIALS,
        BC_OPERATION_TYPE_GET_APP_TOKEN, BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP,
        BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP, BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP,
        BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID, BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS, BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID,
        BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY, BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS,
        BC_OPERATION_TYPE_CACHE_BEACON_REGIONS, BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION, BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID,
        BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION, BC_OPERATION_TYPE_FIRMWARE_CONFIRM, BC_OPERATION_TYPE_CREATE_APP,
        BC_OPERATION_TYPE_CREATE_CATEGORIES, BC_OPERATION_TYPE_CREATE_CATEGORY, BC_OPERATION_TYPE_CREATE_SITE, BC_OPERATION_TYPE_CREATE_TEAM,
        BC_OPERATION_TYPE_DELETE_APP, BC_OPERATION_TYPE_DELETE_CATEGORY, BC_OPERATION_TYPE_DELETE_SITE, BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE,
        BC_OPERATION_TYPE_GET_ALERTS, BC_OPERATION_TYPE_GET_APPS, BC_OPERATION_TYPE_GET_APP_INSIGHTS, BC_OPERATION_TYPE_GET_BEACONS,
        BC_OPERATION_TYPE_GET_BEACON_INSIGHTS, BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES, BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON,
        BC_OPERATION_TYPE_GET_BEACON_MODES, BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON, BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM,
        BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON, BC_OPERATION_TYPE_GET_BEACON_VERSION, BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID,
        BC_OPERATION_TYPE_GET_CATEGORIES, BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS, BC_OPERATION_TYPE_GET_FUTURE_SETTINGS,
        BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE, BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION,
        BC_OPERATION_TYPE_GET_LATEST_LOGGED_EVENT_WITH_IDENTIFIER, BC_OPERATION_TYPE_GET_MILK, BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS,
        BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE, BC_OPERATION_TYPE_GET_PLATFORM_TYPES, BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS,
        BC_OPERATION_TYPE_GET_SITES, BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES, BC_OPERATION_TYPE_GET_SITE_INSIGHTS,
        BC_OPERATION_TYPE_GET_TARGET_SPEEDS, BC_OPERATION_TYPE_GET_TEAMMATES, BC_OPERATION_TYPE_GET_TEAMS, BC_OPERATION_TYPE_GET_TEAM_INSIGHTS,
        BC_OPERATION_TYPE_GET_TEAM_INVITES, BC_OPERATION_TYPE_LATEST_BEACON, BC_OPERATION_TYPE_MOVE_BEACON,
        BC_OPERATION_TYPE_POST_BEACON_VISITS, BC_OPERATION_TYPE_POST_EVENTS, BC_OPERATION_TYPE_SEND_TEAM_INVITE,
        BC_OPERATION_TYPE_UPDATE_BEACON, BC_OPERATION_TYPE_UPDATE_TEAM
    }

    /**
     * Beacon and beacon access summary types, including the three nearby lookups and plain
     * GET_BEACONS; isBeaconOperation tests membership here.
     */
    private static final List<BCOperationType> BEACON_TYPES = Arrays.asList(BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP,
            BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP, BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID,
            BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID, BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS,
            BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS, BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID,
            BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY, BC_OPERATION_TYPE_GET_BEACONS);
    /**
     * The three nearby lookups, keyed by Bluetooth address, Eddystone UID or iBeacon key. They
     * count as site-scoped in includesSiteId and as access-like in expectsResults.
     */
    private static final List<BCOperationType> NEARBY_TYPES = Arrays.asList(
            BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS, BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID,
            BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY);

    /**
     * Volatile so a state set on one thread, such as a cancel, is seen by another thread that
     * checks canExecute or isCancelled.
     */
    private volatile BCOperationState operationState = BCOperationState.BC_OPERATION_READY_STATE;
    private volatile BCOperationType operationType;
    private volatile boolean longOperation;
    private String path;

    /** Runs the operation without callbacks; a no-op unless a subclass overrides it. */
    void execute() {
    }

    /** Queued operations are run through this; subclasses that are queued override it. */
    void execute(OperationCallback callback, ErrorCallback errorCallback) {
        // The default drops both callbacks and calls the no-argument execute, so a subclass that
        // reports results must override this overload.
        execute();
    }

    /**
     * Sets CANCELLED unconditionally, even over FINISHED or EXECUTING, so afterwards isFinished
     * returns false and isCancelled returns true.
     */
    public synchronized void cancel() {
        setOperationState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }

    public BCOperationState getOperationState() {
        return operationState;
    }

    public void setOperationState(BCOperationState operationState) {
        this.operationState = operationState;
    }

    public boolean isFinished() {
        return operationState == BCOperationState.BC_OPERATION_FINISHED_STATE;
    }

    public boolean isCancelled() {
        return operationState == BCOperationState.BC_OPERATION_CANCELLED_STATE;
    }

    /** Only an operation that has not started, finished or been cancelled may run. */
    public boolean canExecute() {
        // A new instance is READY but has a null type, so it returns false until setOperationType
        // is called.
        return operationState == BCOperationState.BC_OPERATION_READY_STATE && operationType != null;
    }

    public BCOperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(BCOperationType operationType) {
        this.operationType = operationType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isLongOperation() {
        return longOperation;
    }

    public void setIsLongOperation(boolean longOperation) {
        this.longOperation = longOperation;
    }

    public boolean isBeaconOperation() {
        // contains returns false for a null type, so an untyped operation is not a beacon
        // operation.
        return BEACON_TYPES.contains(operationType);
    }

    public boolean isSiteOperation() {
        // CACHE_SITES_NEARBY_LOCATION belongs here, while the nearby beacon lookups belong to
        // BEACON_TYPES.
        return operationType == BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP || operationType == BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION
                || operationType == BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID || operationType == BC_OPERATION_TYPE_GET_SITES;
    }

    public boolean isBeaconRegionOperation() {
        return operationType == BC_OPERATION_TYPE_CACHE_BEACON_REGIONS;
    }

    /** Full or delta syncs, as opposed to access syncs and lookups. */
    public boolean isSyncOperation() {
        // GET_BEACONS and both access summary types return false here, even though they are beacon
        // operations.
        return operationType == BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP || operationType == BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID;
    }

    /** App-wide syncs, whose results update the app's sync state. */
    public boolean isAppOperation() {
        // Shares CACHE_ALL_BEACONS_FOR_APP with isSyncOperation; the app-wide access summary type
        // is app-wide but is not a sync.
        return operationType == BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP || operationType == BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP;
    }

    /** Results belong to one site: the site asked for, or the site of the beacon looked up. */
    public boolean includesSiteId() {
        // For example, CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY returns true through
        // NEARBY_TYPES, while CACHE_BEACON_WITH_BLUETOOTH_ADDRESS returns false, although both are
        // beacon operations.
        return operationType == BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                || operationType == BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID || NEARBY_TYPES.contains(operationType);
    }

    /**
     * Access syncs: an empty answer means the app has no access to what was asked for.
     */
    public boolean expectsResults() {
        // True for the two access summary types and the three nearby lookups; the plain beacon
        // sync types return false.
        return operationType == BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP
                || operationType == BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID || NEARBY_TYPES.contains(operationType);
    }
}
