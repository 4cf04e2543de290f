/*
 * Builds and runs requests whose results come back in pages. Each static factory sets an operation
 * type, an API path, the identifier it was given and any query parameters. execute creates a
 * Paginator from the path and parameters on its first call and then asks it to fetch every page.
 * cancel stops that Paginator if one exists and marks the operation cancelled. The Paginator
 * receives the parameter map held at the first execute, so a later setParameters call does not
 * change what that Paginator was given.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A BCOperation whose paginated results are fetched by a Paginator.
 */
final class PaginatedRequestOperation extends BCOperation {

    /**
     * These fields record what each factory was built from. Only the path and parameters are
     * passed to the Paginator.
     */
    private String siteId;
    private String ibeaconKey;
    private String bluetoothAddress;
    private String eddystoneUid;
    private Date date;
    private Location location;

    /**
     * Stays null until the first execute, so cancel must allow for it.
     */
    private Paginator executor;

    /**
     * Starts as an empty map, so factories that set no parameters send none.
     */
    private Map<String, String> parameters = new HashMap<String, String>();

    public PaginatedRequestOperation() {
    }


    /**
     * Replaces the whole map rather than merging into it.
     */
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    static public PaginatedRequestOperation forBluetoothAddress(String hardwareId) throws Exception{
        if(hardwareId == null){
            throw new Exception("Expected String is null");
        }

        PaginatedRequestOperation op = new PaginatedRequestOperation();
        op.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS);
        // The hardware id is part of the path: for an id X the path is beacons/X/nearby, with no
        // query parameters.
        String path = "beacons/"+ hardwareId + "/nearby";
        op.setPath(path);
        op.setBluetoothAddress(hardwareId);

        LogHelper.Logger.trace("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithBluetoothAddress %s", op.getBluetoothAddress());
        return op;

    }

    static public PaginatedRequestOperation forIbeaconKey(String ibeaconKey) throws Exception{
        if(ibeaconKey == null){
            throw new Exception("Expected String is null");
        }
        PaginatedRequestOperation op = new PaginatedRequestOperation();

        op.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY);
        // Unlike the other beacon lookups, the path is fixed and the key is sent as query
        // parameters.
        String path = "beacons/nearby";
        op.setPath(path);
        op.setIbeaconKey(ibeaconKey);

        // The key is split on colons into UUID, major and minor. For example, U:5:7 gives
        // proximityUUID U, major 5 and minor 7. U:5 gives no minor, and any part after the third
        // is ignored.
        String[] components = ibeaconKey.split(":");
        Map<String,String> parameters = new HashMap<String, String>();
        if(components.length > 0){
            parameters.put("proximityUUID", components[0]);
        }

        if(components.length > 1){
            parameters.put("major", components[1]);
        }

        if(components.length > 2){
            parameters.put("minor", components[2]);
        }

        op.setParameters(parameters);

        LogHelper.Logger.trace("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithIBeaconKey %s", op.getIbeaconKey());
        return op;

    }

    static public PaginatedRequestOperation forEddystoneUid(String eddystoneUid) throws Exception{
        if (eddystoneUid == null) {
            throw new Exception("Eddystone UID is null.");
        }

        PaginatedRequestOperation op = new PaginatedRequestOperation();

        op.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID);
        // As with the Bluetooth address, the UID appears only in the path.
        String path = "beacons/"+ eddystoneUid + "/nearby";
        op.setPath(path);
        op.setEddystoneUid(eddystoneUid);

        LogHelper.Logger.trace("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithEddystoneUIDString %s", op.getEddystoneUid());
        return op;

    }


    static public PaginatedRequestOperation forBeaconRegions(String appToken) throws Exception{
        if(appToken == null){
            throw new Exception("Expected String is null");
        }

        PaginatedRequestOperation op = new PaginatedRequestOperation();

        op.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS);
        // The app token is used only in the path and is not stored on the operation.
        String path = "apps/"+ appToken + "/beaconRegions";
        op.setPath(path);

        LogHelper.Logger.trace("BCPaginatedRequestOperation", "PRO for BeaconRegions for appToken %s", appToken);
        return op;
    }

    /**
     * Operation for caching all beacons of the app, only those modified after the given date if one is given.
     */
    static public PaginatedRequestOperation forAllBeaconsModifiedAfter(Date modifiedAfter) {
        // With a null date the parameters stay empty and every beacon is requested. With a date,
        // only beacons modified after it are requested.
        PaginatedRequestOperation op = new PaginatedRequestOperation();

        op.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP);
        String path = "beacons";
        op.setPath(path);
        op.setDate(modifiedAfter);
        if (modifiedAfter != null) {
            Map<String, String> params = new HashMap<String, String>();
            // The date goes into the query as text produced by DateFormatter.
            params.put("modifiedAfter", DateFormatter.format(modifiedAfter));
            op.setDate(modifiedAfter);
            op.setParameters(params);
        }

        LogHelper.Logger.trace("BCPaginatedRequestOperation", "PRO for operationForCachingAllBeaconsForAppModifiedAfter %s", modifiedAfter);
        return op;
    }

    /**
     * Operation for caching all sites of the app, only those modified after the given date if one is given.
     */
    static public PaginatedRequestOperation forAllSitesModifiedAfter(Date modifiedAfter) {

        // Works like the beacon version: getDate returns the argument even when null, and the
        // modifiedAfter parameter is added only for a non-null date.
        PaginatedRequestOperation op = new PaginatedRequestOperation();

        op.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP);
        String path = "sites";
        op.setPath(path);

        op.setDate(modifiedAfter);

        if (modifiedAfter != null) {
            Map<String, String> params = new HashMap<>();
            params.put("modifiedAfter", DateFormatter.format(modifiedAfter));
            op.setParameters(params);
        }

        LogHelper.Logger.trace("BCPaginatedRequestOperation", "PRO for operationForCachingAllSitesForAppModifiedAfter %s", modifiedAfter);
        return op;
    }

    /**
     * The site id is required and the date is optional. A null date requests every beacon in the
     * site.
     */
    static public PaginatedRequestOperation forSiteBeaconsModifiedAfter(String siteId, Date modifiedAfter) throws Exception{
        if(siteId == null){
            throw new Exception("Expected String is null");
        }

        PaginatedRequestOperation op = new PaginatedRequestOperation();

        op.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID);
        String path = "sites/"+siteId +"/beacons";
        op.setPath(path);
        op.setSiteId(siteId);
        op.setDate(modifiedAfter);
        if (modifiedAfter != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("modifiedAfter", DateFormatter.format(modifiedAfter));
            op.setParameters(params);
        }

        LogHelper.Logger.trace("BCPaginatedRequestOperation", "PRO for operationForCachingBeaconsInSiteWithSiteID %s modifiedAfter %s", siteId, modifiedAfter);
        return op;
    }


    static public PaginatedRequestOperation forSitesNearby(Location location) throws Exception{
        if(location == null){
            throw new Exception("Expected Location is null");
        }

        PaginatedRequestOperation op = new PaginatedRequestOperation();

        op.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION);
        String path = "sites/nearby";
        op.setPath(path);
        op.setLocation(location);

        // The coordinates go in as text from String.valueOf, so a latitude of 51.5 is sent as
        // 51.5.
        String lat = String.valueOf(location.getLatitude());
        String lon = String.valueOf(location.getLongitude());
        // The distance is the fixed value 3219, not taken from the location or from the download
        // manager's radius.
        String dist = String.valueOf(3219);
        Map<String,String> parameters = new HashMap<>();
        parameters.put("latitude", lat);
        parameters.put("longitude", lon);
        parameters.put("distance",dist);

        op.setParameters(parameters);
        LogHelper.Logger.trace("BCPaginatedRequestOperation", "PRO for SitesNearbyLocation");
        return op;


    }


    static public PaginatedRequestOperation forSiteAccessSummaries(String siteId) throws Exception {
        if (siteId == null) {
            throw new Exception("site id is null");
        }
        PaginatedRequestOperation op = new PaginatedRequestOperation();

        op.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID);
        // Uses the same path as forSiteBeaconsModifiedAfter. The resultsAsAccessSummary flag and
        // the operation type set it apart, and it never filters by date.
        String path = String.format("sites/%s/beacons", siteId);
        op.setPath(path);
        op.setSiteId(siteId);
        Map<String, String> params = new HashMap<>();
        params.put("resultsAsAccessSummary", "true");
        op.setParameters(params);

        return op;
    }

    static public PaginatedRequestOperation forAllAccessSummaries()  {

        PaginatedRequestOperation op = new PaginatedRequestOperation();
        // Uses the same beacons path as forAllBeaconsModifiedAfter, set apart by the
        // access-summary flag and operation type.
        op.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACON_ACCESS_SUMMARIES_FOR_APP);
        String path = "beacons";
        op.setPath(path);

        Map<String, String> params = new HashMap<>();
        params.put("resultsAsAccessSummary", "true");
        op.setParameters(params);

        return op;
    }


    public String getIbeaconKey() {
        return ibeaconKey;
    }

    public String getBluetoothAddress() {
        return this.bluetoothAddress;
    }


    public void setIbeaconKey(String ibeaconKey) {
        this.ibeaconKey = ibeaconKey;
    }

    public void setEddystoneUid(String eddystoneUid) {
        this.eddystoneUid = eddystoneUid;
    }

    public String getEddystoneUid() {
        return this.eddystoneUid;
    }

    public Date getDate() {
        return date;
    }

    public Location getLocation() {
        return location;
    }

    public Paginator getExecutor() {
        return this.executor;
    }



    public String getSiteId() {
        return siteId;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }


    public void setDate(Date date) {
        this.date = date;
    }

    public void setLocation(Location location) {
        this.location = location;
    }



    @Override
    public synchronized void cancel () {
        if (this.executor != null) {
            this.executor.cancel();
        }
        setOperationState(BCOperationState.BC_OPERATION_CANCELLED_STATE);

    }

    /**
     * Calling execute again reuses the same Paginator and calls fetchAllPages on it again, rather
     * than building a new one from the current parameters.
     */
    public void execute (OperationCallback callback, ErrorCallback errorCallback){
        LogHelper.Logger.trace("BCPaginatedRequestOperation", "Executing operation %s",this.getOperationType());
        if (this.executor == null) {
            this.executor = new Paginator(this, getPath(), parameters, callback, errorCallback);

        }
        this.executor.fetchAllPages();
    }


}
