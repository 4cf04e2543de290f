/*
 * Runs one HTTP GET for the SDK and turns the JSON reply into an Android Bundle chosen by
 * operation type. A caller builds the operation (for example with forSiteId), may set query
 * params, then calls execute. execute builds the URL from the resource path or the path, plus the
 * params, and starts a GetTask on ThreadPool.EXECUTOR. The task reports to resultHandler, which
 * parses the reply by getOperationType() and passes the bundle or the error to the stored
 * OperationCallback. Both handlers run on the task's worker thread, because GetTask calls them
 * from doInBackground.
 */
package com.valtenor.sdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

class GetObjectsOperation extends BCOperation {

    /**
     * Replaced on each execute; cancel acts on whichever task was started last.
     */
    protected GetTask task;
    protected OperationCallback callback;

    /**
     * Optional query parameters; null means no query string is added.
     */
    private Map<String,String> params;
    private String url;
    private String resourcePath;
    /**
     * Bare object identifier; for a site this is the site ID, which onFailure uses to find the
     * cached site.
     */
    private String path;

    /**
     * Bridges GetTask to the caller: a successful reply becomes a Bundle, a failure may update
     * cached sync state, and the stored callback is then called in both cases.
     */
    private OperationCallback2 resultHandler = new OperationCallback2() {
        @Override
        public void onSuccess(String result) {
            // Throws if the body is not a JSON object. GetTask calls this inside its try block, so
            // this exception, or any other thrown in this method or in the caller's onSuccess, is
            // caught there and reported through onFailure.
            JsonObject json = JsonParser.parseString(result).getAsJsonObject();
            Bundle bundle = new Bundle();

            // Every bundle carries the operation type, so one listener can tell replies apart.
            bundle.putSerializable("ValteNorSDK_OPERATION_TYPE", getOperationType());

            // For a beacon fetched by Bluetooth address, the sync time and synced status are
            // stamped, and the address and proximity UUID are normalised to upper case before the
            // beacon is stored.
            if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                BCBeaconInternal cursor = GsonProvider.getGson().fromJson(json.get("beacon"), BCBeaconInternal.class);
                cursor.setSyncedAt(new Date());
                cursor.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                cursor.setBluetoothAddressUpperCase();
                cursor.setProximityUUIDStringUpperCase();
                bundle.putParcelable("ValteNorSDK_BEACON", cursor);
            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                // Sites get the same sync stamp as beacons, but no case normalisation.
                BCSiteInternal cursor = GsonProvider.getGson().fromJson(json.get("site"), BCSiteInternal.class);
                cursor.setSyncedAt(new Date());
                cursor.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                bundle.putParcelable("ValteNorSDK_SITE", cursor);
            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS) {
                // Credential and app checks pass the parsed object on without setting sync fields.
                BCPerson cursor = GsonProvider.getGson().fromJson(json.get("user"), BCPerson.class);
                bundle.putParcelable("ValteNorSDK_PERSON", cursor);
            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN) {
                BCAppInternal cursor = GsonProvider.getGson().fromJson(json.get("app"), BCAppInternal.class);
                bundle.putParcelable("ValteNorSDK_APP", cursor);
            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES) {
                // For list replies, the named array is parsed into a Java array, wrapped by
                // Arrays.asList, and copied into an ArrayList, because putParcelableArrayList
                // takes an ArrayList.
                JsonArray array = json.getAsJsonArray("platformTypes");
                List<BCPlatformType> platformTypes = Arrays.asList(GsonProvider.getGson().fromJson(array, BCPlatformType[].class));
                bundle.putParcelableArrayList("ValteNorSDK_PLATFORM_TYPES", new ArrayList<BCPlatformType>(platformTypes));
            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES ) {
                JsonArray array = json.getAsJsonArray("beaconLoudnesses");
                List<BCBeaconLoudness> beaconLoudnesses = Arrays.asList(GsonProvider.getGson().fromJson(array, BCBeaconLoudness[].class));
                bundle.putParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES", new ArrayList<BCBeaconLoudness>(beaconLoudnesses));
            } else if( getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS ) {
                JsonArray array = json.getAsJsonArray("targetSpeeds");
                List<BCTargetSpeed> cursor = Arrays.asList(GsonProvider.getGson().fromJson(array, BCTargetSpeed[].class));
                bundle.putParcelableArrayList("ValteNorSDK_TARGET_SPEEDS", new ArrayList<BCTargetSpeed>(cursor));
            } else if( getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES) {
                JsonArray array = json.getAsJsonArray("siteAccessTypes");
                List<BCSiteAccessType> cursor = Arrays.asList(GsonProvider.getGson().fromJson(array, BCSiteAccessType[].class));
                bundle.putParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES", new ArrayList<BCSiteAccessType>(cursor));
            }else if( getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES) {
                JsonArray array = json.getAsJsonArray("beaconModes");
                List<BCBeaconMode> cursor = Arrays.asList(GsonProvider.getGson().fromJson(array, BCBeaconMode[].class));
                bundle.putParcelableArrayList("ValteNorSDK_BEACON_MODES", new ArrayList<BCBeaconMode>(cursor));
            } else if( getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID || getOperationType() == BCOperationType.BC_OPERATION_TYPE_LATEST_BEACON ) {
                BCBeaconInternal cursor = GsonProvider.getGson().fromJson(json.get("beacon"), BCBeaconInternal.class);
                cursor.setSyncedAt(new Date());
                cursor.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                cursor.setBluetoothAddressUpperCase();
                cursor.setProximityUUIDStringUpperCase();
                bundle.putParcelable("ValteNorSDK_BEACON", cursor);
            } else if( getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES) {
                JsonArray array = json.getAsJsonArray("teamInvites");
                List<BCTeamInvite> cursor = Arrays.asList(GsonProvider.getGson().fromJson(array, BCTeamInvite[].class));
                bundle.putParcelableArrayList("ValteNorSDK_TEAM_INVITES", new ArrayList<BCTeamInvite>(cursor));
            } else if( getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_APP_TOKEN) {
                // If appToken is absent, json.get returns null and getAsString throws, which
                // GetTask reports through onFailure.
                bundle.putString("ValteNorSDK_APP_TOKEN", json.get("appToken").getAsString());
            } else if( getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_INSIGHTS) {
                // All four insight types below share the key ValteNorSDK_TEAM_INSIGHTS. A reader
                // must use the operation type to know which class it holds.
                BCBeaconInsights cursor = GsonProvider.getGson().fromJson(json.get("beaconInsights"), BCBeaconInsights.class);
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", cursor);
            } else if( getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS) {
                BCTeamInsights cursor = GsonProvider.getGson().fromJson(json.get("teamInsights"), BCTeamInsights.class);
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", cursor);
            } else if( getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_SITE_INSIGHTS) {
                BCSiteInsights cursor = GsonProvider.getGson().fromJson(json.get("siteInsights"), BCSiteInsights.class);
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", cursor);
            } else if( getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_CATEGORY_INSIGHTS) {
                BCCategoryInsights cursor = GsonProvider.getGson().fromJson(json.get("categoryInsights"), BCCategoryInsights.class);
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", cursor);
            } else if( getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_APP_INSIGHTS) {
                BCAppInsights cursor = GsonProvider.getGson().fromJson(json.get("appInsights"), BCAppInsights.class);
                bundle.putParcelable("ValteNorSDK_TEAM_INSIGHTS", cursor);
            } else if( getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_LATEST_LOGGED_EVENT_WITH_IDENTIFIER) {
                // Only the first event is kept. With an empty array no ValteNorSDK_EVENT key is
                // put, so readers must allow for it being absent.
                JsonArray array = json.getAsJsonArray("events");
                List<BCEvent> cursor = Arrays.asList(GsonProvider.getGson().fromJson(array, BCEvent[].class));
                if(cursor.size() > 0)
                    bundle.putParcelable("ValteNorSDK_EVENT", cursor.get(0));
            } else if( getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION || getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_VERSION) {
                // A null version is still put, so EXTRA_BEACON_VERSION may be present with a null
                // value. Unlike the other keys, it has no ValteNorSDK_ prefix.
                BCBeaconVersion cursor = GsonProvider.getGson().fromJson(json.get("version"), BCBeaconVersion.class);
                if(cursor != null){
                    cursor.setProximityUUIDUpperCase();
                }
                bundle.putParcelable("EXTRA_BEACON_VERSION", cursor);
            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_MILK){
                String milk = GsonProvider.getGson().fromJson(json.get("milk"),String.class);
                // The milk string's bytes are stored in the platform default charset; unlike the
                // settings below, they are not Base64-decoded.
                bundle.putByteArray("ValteNorSDK_EXTRA_BEACON_MILK_BYTES_ARRAY",milk.getBytes());
            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS){
                String settings = GsonProvider.getGson().fromJson(json.get("settings"),String.class);
                // Settings arrive as Base64 without line breaks, and the decoded bytes are stored.
                // Malformed Base64 makes decode throw IllegalArgumentException, which ends in
                // onFailure.
                bundle.putByteArray("ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY", Base64.decode(settings,Base64.NO_WRAP));
            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON) {
                JsonArray jsonArray = json.getAsJsonArray("beaconModes");
                BCBeaconMode[]
                        beaconModes = GsonProvider.getGson().fromJson(jsonArray, BCBeaconMode[].class);
                // The per-beacon variants store a plain Parcelable array, not an ArrayList, under
                // the same keys as the list variants above, so a reader must choose the getter by
                // operation type.
                bundle.putParcelableArray("ValteNorSDK_BEACON_MODES", beaconModes);
            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON) {
                JsonArray jsonArray = json.getAsJsonArray("beaconLoudnesses");
                BCBeaconLoudness[] beaconLoudnesses = GsonProvider.getGson().fromJson(jsonArray,
                        BCBeaconLoudness[].class);
                bundle.putParcelableArray("ValteNorSDK_BEACON_LOUDNESSES", beaconLoudnesses);
            }
            else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON){
                JsonArray jsonArray = json.getAsJsonArray("targetSpeeds");
                BCTargetSpeed[] beaconLoudnesses = GsonProvider.getGson().fromJson(jsonArray,
                        BCTargetSpeed[].class);
                bundle.putParcelableArray("ValteNorSDK_TARGET_SPEEDS", beaconLoudnesses);
            } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM){
                JsonArray array = json.getAsJsonArray("beaconRegions");
                BCBeaconRegion[] beaconRegions = GsonProvider.getGson().fromJson(array,
                        BCBeaconRegion[].class);
                bundle.putParcelableArray("ValteNorSDK_BEACON_REGIONS", beaconRegions);
            }else {
                // Any other operation type gets the raw response text for the caller to parse.
                bundle.putString("ValteNorSDK_JSON_DATA", result);
            }

            // Called on GetTask's worker thread, not on the main thread.
            callback.onSuccess(GetObjectsOperation.this, bundle);
        }

        @Override
        public void onFailure(BCError error) {

            // Only 400, 401, 403, 404 or any 5xx status touches cached data. A request that threw
            // before any result (status -1 from GetTask) or a missing client (status 0) goes
            // straight to the callback.
            if(error.getStatusCode() == 400 ||
                    error.getStatusCode() == 401 ||
                    error.getStatusCode() == 403 ||
                    error.getStatusCode() == 404 ||
                    error.getStatusCode() >= 500){
                if(getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS){
                    // Looks up the cached beacon using the URL from the latest execute and marks
                    // it unauthorized; a null lookup is skipped.
                    BCBeaconUpdates updates = ServiceRegistry.getInstance().getApiClient().getBeaconByAddress(getUrl());
                    if(updates != null){
                        updates.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED);
                    }
                } else if(getOperationType() == BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID){
                    // The site is found by the bare ID in path, not by the URL. Only syncedAt is
                    // updated here; the sync status is left unchanged.
                    BCSiteInternal site = ServiceRegistry.getInstance().getBeaconCache().getSiteById(getPath());
                    if(site != null){
                        site.setSyncedAt(new Date());
                        LogHelper.Logger.trace("BCGetObjectsRequestOperation", "site %s sync fails with code %d",
                                site.getSiteID(), error.getStatusCode());
                    }
                }
            }

            // Reached for every failure, after any cache update.
            callback.onFailure(GetObjectsOperation.this, error);

        }
    };

    public GetObjectsOperation(){
    }

    /**
     * Builds a site fetch. The resource path "sites/<id>" is what gets requested, while path keeps
     * the bare ID for the lookup on failure; for id "abc" the request path is "sites/abc". A null
     * id throws a plain Exception; an empty id is accepted.
     */
    public static GetObjectsOperation forSiteId(String expectedSiteID) throws Exception{
        if(expectedSiteID == null){
            throw new Exception("Expected String is null");
        }
        GetObjectsOperation op = new GetObjectsOperation();
        op.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID);
        op.setResourcePath("sites/"+expectedSiteID);
        op.setPath(expectedSiteID);
        LogHelper.Logger.trace("BCGetObjectsRequestOperation","GO for CachingSiteWithSiteID %s", op.getPath());
        return op;
    }

    /**
     * Must be called before execute, because the query string is built there. The map is stored as
     * given.
     */
    public void setParams(Map<String,String> params)
    {
        this.params = params;
    }

    public String getPath(){
        return path;
    }

    /**
     * Appends params to the resource path as a query string. For example, "sites/abc" with {a=1,
     * b=2} gives "sites/abc?a=1&b=2", in the map's iteration order. Keys and values are
     * percent-encoded, and a null value throws NullPointerException, which is not caught here.
     */
    protected  String buildUrl(){
        // The resource path takes priority, and path is used only when no resource path is set. If
        // both are null, string concatenation makes the result start with "null".
        String url = getResourcePath() != null ? getResourcePath() : getPath();

        String query = "";
        if(this.params != null){
            for(String key : this.params.keySet()){
                try {
                    // The first pair gets "?" and later pairs get "&", since query is blank only
                    // before the first pair is added.
                    query += StringUtils.isBlank(query) ? "?" : "&";
                    query += (URLEncoder.encode(key, "UTF-8") +
                            "=" + URLEncoder.encode(this.params.get(key), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Java guarantees UTF-8 support, so this branch should not run; if it did, the
                    // "?" or "&" already appended would stay in the query.
                    LogHelper.Logger.error("BCGetObjectsRequestOperation", e.toString());
                }
            }
        }

        return url + query;
    }

    /**
     * Null until execute has run; afterwards it holds the URL from the latest execute.
     */
    public String getUrl() {
        return url;
    }

    /** The request path when it differs from the path, as for a site: "sites/" + id. */
    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The callback and URL are set before the task starts, because the task may call back from its
     * worker thread at any time after that. Calling execute again starts a new task and replaces
     * the callback, so replies from an earlier task go to the new callback.
     */
    public void execute(final OperationCallback result) {
        LogHelper.Logger.trace("BCGetObjectsRequestOperation", "Executing operation %s", getOperationType());

        this.callback = result;
        this.task = new GetTask();
        this.url = buildUrl();
        this.task.setPath(this.url);
        this.task.setCallback(this.resultHandler);
        this.task.executeOnExecutor(ThreadPool.EXECUTOR);
    }

    @Override
    void execute(OperationCallback callback, ErrorCallback errorCallback) {
        execute(callback);
    }

    @Override
    public synchronized void cancel(){
        AsyncTask task = this.task;
        if(task != null){
            task.cancel(true);
        }

        setOperationState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
}
