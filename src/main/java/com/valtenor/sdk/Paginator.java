/*
 * Runs paged GET requests for one BCOperation. fetchAllPages starts at page 1. The shared callback
 * parses each page, replaces the stored pagination with the response's, appends the page's items
 * to the matching list and, while more pages remain, requests the next page. After the last page,
 * the accumulated list for the operation's kind goes into a Bundle, which passes through
 * handleSuccess to the cache managers and then to the operation callback. Each request runs as a
 * PaginatorOperation on ThreadPool.EXECUTOR, so parsing, cache updates and callbacks all happen on
 * that worker thread.
 */
package com.valtenor.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Fetches the pages of a paged endpoint and turns each JSON page into the matching model objects.
 * fetchAllPages requests every page in turn and hands the collected results to the operation callback
 * once no page is left. An endpoint with more than four pages is handed to the long operation callback instead.
 */
class Paginator {
    /**
     * Decides which JSON array is read, which list grows and which cache manager is told; it is
     * also the first argument passed to both callbacks.
     */
    private BCOperation operation;
    /**
     * One list per result kind. Items are appended page by page and are never cleared after
     * construction, and they are filled on executor threads. initLists wraps each list with
     * Collections.synchronizedList.
     */
    private List<BCBeaconInternal> beacons;
    private List<BCSiteInternal> sites;
    private List<BCCategory> categories;
    private List<BCBeaconRegion> beaconRegions;
    private List<BCTeam> teams;
    private List<BCAppInternal> apps;
    private List<BCPerson> teammates;
    private List<BCAlert> alerts;
    private String resourcePath;
    /**
     * Replaced with the server's pagination block after every page. Its page and page count drive
     * hasMorePages, and its perPage value is what the next request sends.
     */
    private BCPagination pagination;
    /**
     * Extra query parameters appended to every page URL by buildUrl; may be null.
     */
    private Map<String, String> params;
    /**
     * True from the moment a page request is queued until its success callback starts; while it is
     * true, loadPage ignores new requests.
     */
    private boolean loading;
    /**
     * Set by fetchAllPages and cleared after the final result is delivered; while it is set, each
     * successful page triggers the next one.
     */
    private boolean fetchAll;
    private PaginatorOperation currentTask;
    /**
     * Receives the final Bundle on success, and every failure.
     */
    private OperationCallback listener;
    /**
     * Optional; when it is null, long endpoints are fetched page by page like any other.
     */
    private ErrorCallback longOperationListener;
    /**
     * Shared callback given to every PaginatorOperation; it runs on the executor thread that
     * fetched the page.
     */
    private OperationCallback2 callback = new OperationCallback2() {
        @Override
        public void onSuccess(String jsonResult) {
            LogHelper.Logger.trace("BCPaginator", "OPERATION SUCCEEDED for %s", operation.getOperationType());
            // Cleared first so that the loadNextPage call further down is not ignored by loadPage.
            loading = false;
            JsonObject jsonNode = JsonParser.parseString(jsonResult).getAsJsonObject();
            JsonElement pagination = jsonNode.getAsJsonObject("pagination");
            // The page, page count and per-page values from this response replace the previous
            // ones, so hasMorePages and the next URL follow the server's latest values.
            Paginator.this.pagination = GsonProvider.getGson().fromJson(pagination.getAsJsonObject(), BCPagination.class);
            // Example: an ordinary operation whose first response reports pageCount 7, with a
            // long-operation callback present, stops here after that page. Nothing is parsed or
            // stored, and the operation callback is not called. An operation already marked long
            // continues normally, as does any endpoint with four pages or fewer.
            if (!operation.isLongOperation() && Paginator.this.pagination.getPageCount() > 4 && longOperationListener != null) {
                LogHelper.Logger.trace("BCPaginator", "detected long operation for %s", operation.getOperationType());
                if (operation instanceof PaginatedRequestOperation) {
                    PaginatedRequestOperation op = (PaginatedRequestOperation) operation;
                    Paginator paginator = op.getExecutor();
                    if (paginator != null) {
                        // Raises the per-page size on the operation's own paginator, so the next
                        // request built from that paginator sends perPage=100.
                        paginator.getPagination().setPerPage(100);
                    }
                }
                longOperationListener.onLongRunningOperation(operation);
                return;
            } else if (operation.isBeaconOperation()) {
                JsonElement array = jsonNode.getAsJsonArray("beacons");
                List<BCBeaconInternal> list = Arrays.asList(GsonProvider.getGson().fromJson(array.getAsJsonArray(), BCBeaconInternal[].class));
                // An empty page for an operation that must return beacons becomes a 403 failure.
                // onFailure treats it like a server rejection: for the beacon lookup types it
                // records an empty result with version 403 in the beacon cache.
                if (operation.expectsResults() && (list == null || list.size() <= 0)) {
                    LogHelper.Logger.trace("BCPaginator", "result code 200, but object count <=0");
                    BCError error = new BCError(403, "result code 200, but object count <=0");
                    onFailure(error);
                    return;
                }
                for (BCBeaconInternal beacon : list) {
                    // Every beacon is stamped with the sync time, but only beacons with a creation
                    // date are marked synced.
                    beacon.setSyncedAt(new Date());
                    if (beacon.getCreatedAt() != null) {
                        beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                    }
                    // Normalizes the Bluetooth address and proximity UUID to upper case before
                    // caching.
                    beacon.setBluetoothAddressUpperCase();
                    beacon.setProximityUUIDStringUpperCase();
                }
                beacons.addAll(list);
                Bundle bundlePutBeacons = new Bundle();
                // Each page goes to the caches immediately through handleSuccess, separately from
                // the final accumulated result.
                bundlePutBeacons.putParcelableArrayList("ValteNorSDK_BEACONS", new ArrayList<>(list));
                handleSuccess(bundlePutBeacons);
            } else if (operation.isSiteOperation()) {
                JsonElement array = jsonNode.getAsJsonArray("sites");
                List<BCSiteInternal> list = Arrays.asList(GsonProvider.getGson().fromJson(array.getAsJsonArray(), BCSiteInternal[].class));
                for (BCSiteInternal site : list) {
                    site.setSyncedAt(new Date());
                    // Sites are marked synced unconditionally, unlike beacons.
                    site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED);
                }
                sites.addAll(list);
                Bundle bundlePutSites = new Bundle();
                bundlePutSites.putParcelableArrayList("ValteNorSDK_SITES", new ArrayList<>(list));
                handleSuccess(bundlePutSites);
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                JsonElement array = jsonNode.getAsJsonArray("categories");
                List<BCCategory> list = Arrays.asList(GsonProvider.getGson().fromJson(array.getAsJsonArray(), BCCategory[].class));
                // Categories, teams, apps, teammates and alerts are only accumulated here;
                // handleSuccess has no branch for them, so they reach only the operation callback
                // at the end.
                categories.addAll(list);
            } else if (operation.isBeaconRegionOperation()) {
                JsonElement array = jsonNode.getAsJsonArray("beaconRegions");
                List<BCBeaconRegion> list = Arrays.asList(GsonProvider.getGson().fromJson(array.getAsJsonArray(), BCBeaconRegion[].class));
                // Regions are added to the list before the loop, but the loop normalizes the same
                // objects, so the stored items end up upper-cased too.
                beaconRegions.addAll(list);
                for (BCBeaconRegion beaconRegion : list) {
                    beaconRegion.setProximityUUIDStringUpperCase();
                    beaconRegion.setKeepAliveProximityUUIDStringUpperCase();
                }
                Bundle bundlePutRegions = new Bundle();
                bundlePutRegions.putParcelableArrayList("ValteNorSDK_BEACON_REGIONS", new ArrayList<>(list));
                handleSuccess(bundlePutRegions);
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                JsonElement array = jsonNode.getAsJsonArray("teams");
                List<BCTeam> list = Arrays.asList(GsonProvider.getGson().fromJson(array.getAsJsonArray(), BCTeam[].class));
                teams.addAll(list);
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                JsonElement array = jsonNode.getAsJsonArray("apps");
                List<BCAppInternal> list = Arrays.asList(GsonProvider.getGson().fromJson(array.getAsJsonArray(), BCAppInternal[].class));
                apps.addAll(list);
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                JsonElement array = jsonNode.getAsJsonArray("teammates");
                // Only each teammate's person is kept, so the final TEAMMATES list holds BCPerson
                // objects.
                List<BCTeammate> list = Arrays.asList(GsonProvider.getGson().fromJson(array.getAsJsonArray(), BCTeammate[].class));
                for (BCTeammate t : list) {
                    teammates.add(t.getPerson());
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
                JsonElement array = jsonNode.getAsJsonArray("alerts");
                List<BCAlert> list = Arrays.asList(GsonProvider.getGson().fromJson(array.getAsJsonArray(), BCAlert[].class));
                alerts.addAll(list);
            }
            // Paging continues only in fetch-all mode and while the page just parsed is below the
            // page count. For example, page 2 of 3 requests page 3, and page 3 of 3 finishes.
            if (fetchAll && hasMorePages()) {
                loadNextPage();
            } else {
                // The final bundle holds every item gathered across all pages for the operation's
                // kind, not just the last page.
                Bundle b = new Bundle();
                if (operation.isBeaconOperation()) {
                    b.putParcelableArrayList("ValteNorSDK_BEACONS", new ArrayList<>(beacons));
                } else if (operation.isSiteOperation()) {
                    b.putParcelableArrayList("ValteNorSDK_SITES", new ArrayList<>(sites));
                } else if (operation.isBeaconRegionOperation()) {
                    b.putParcelableArrayList("ValteNorSDK_BEACON_REGIONS", new ArrayList<>(beaconRegions));
                } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                    b.putParcelableArrayList("ValteNorSDK_CATEGORIES", new ArrayList<>(categories));
                } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                    b.putParcelableArrayList("ValteNorSDK_TEAMS", new ArrayList<>(teams));
                } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                    b.putParcelableArrayList("ValteNorSDK_APPS", new ArrayList<>(apps));
                } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                    b.putParcelableArrayList("ValteNorSDK_TEAMMATES", new ArrayList<>(teammates));
                } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
                    b.putParcelableArrayList("ValteNorSDK_ALERTS", new ArrayList<>(alerts));
                }
                // For beacons, sites and regions, the caches receive the last page twice: once
                // alone above and once more inside the full list here.
                handleSuccess(b);
                listener.onSuccess(operation, b);
                fetchAll = false;
            }
        }

        // Pushes one bundle into a cache manager: beacons go to the manager from getApiClient,
        // sites to the one from getBeaconCache and regions to the beacon region manager; other
        // kinds are ignored. Whether this is the last page is read from the current pagination.
        protected void handleSuccess(Bundle b) {
            LogHelper.Logger.trace("BCPaginator", "OPERATION SUCCEEDED for %s", operation.getOperationType());
            boolean lastPage = !hasMorePages();
            if (operation.isBeaconOperation()) {
                List<BCBeaconInternal> beacons = b.getParcelableArrayList("ValteNorSDK_BEACONS");
                if (beacons != null) {
                    String siteID = null;
                    // A site id is attached only on the last page. For the two site-scoped
                    // operation types it is the operation's site id; otherwise it is the first
                    // beacon's site id, and only when the bundle holds more than one beacon.
                    if (lastPage && operation.includesSiteId()) {
                        if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                                || operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID) {
                            siteID = ((PaginatedRequestOperation) operation).getSiteId();
                        } else if (beacons.size() > 1) {
                            siteID = beacons.get(0).getSiteID();
                        }
                    }

                    BeaconCacheManager cache = ServiceRegistry.getInstance().getApiClient();
                    BeaconUpdateInfo bui = new BeaconUpdateInfo();
                    // 200 is recorded as the version for a successful result; onFailure stores the
                    // HTTP error code in the same field.
                    bui.setVersion(200);
                    bui.setBeacons(beacons);
                    if (siteID != null) {
                        bui.setBeaconName(siteID);
                    }
                    if (operation.isSyncOperation()) {
                        // For sync operations, the update flag is true only on the last page.
                        bui.setNeedsUpdate(lastPage);
                    }
                    if (operation instanceof PaginatedRequestOperation) {
                        PaginatedRequestOperation op1 = (PaginatedRequestOperation) operation;
                        bui.setLastUpdated(op1.getDate());
                    }
                    if (operation.expectsResults()) {
                        bui.setRemoved(true);
                    }

                    // App operations force the cache update.
                    bui.setForceUpdate(operation.isAppOperation());
                    cache.handleSyncResult(bui);
                }
            } else if (operation.isSiteOperation()) {
                ArrayList<BCSiteInternal> sites = b.getParcelableArrayList("ValteNorSDK_SITES");
                if (sites != null) {
                    SiteCacheManager siteCache = ServiceRegistry.getInstance().getBeaconCache();
                    BCSiteSyncResult siteSyncResult = new BCSiteSyncResult();
                    siteSyncResult.setHttpStatusCode(200);
                    siteSyncResult.setSites(sites);
                    if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP) {
                        // For the all-sites sync, the last-page flag and the operation's date
                        // travel with the result as include-latest and modified-after.
                        siteSyncResult.setIsIncludeLatestForApp(lastPage);
                        PaginatedRequestOperation op1 = (PaginatedRequestOperation) operation;
                        siteSyncResult.setModifiedAfter(op1.getDate());
                    }
                    siteCache.cacheSitesFromSyncResult(siteSyncResult);

                    if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION) {
                        // A nearby-location sync also records the location it was made for.
                        DownloadOperationManager.setLastLocation(((PaginatedRequestOperation) operation).getLocation());
                    }
                }
            } else if (operation.isBeaconRegionOperation()) {
                ArrayList<BCBeaconRegion> beaconRegions = b.getParcelableArrayList("ValteNorSDK_BEACON_REGIONS");
                if (beaconRegions != null) {
                    BeaconRegionUpdateInfo bui = new BeaconRegionUpdateInfo();
                    bui.setVersion(200);
                    bui.setBeacons(beaconRegions);
                    BCBeaconRegionManager cache = ServiceRegistry.getInstance().getBeaconRegionManager();
                    cache.updateBeaconRegions(bui);
                }
            }
        }

        @Override
        public void onFailure(BCError error) {
            LogHelper.Logger.trace("BCPaginator", "OPERATION FAILED for %s", operation.getOperationType());
            // Only 400, 401, 403, 404 and 5xx codes reach the caches. A null error and other
            // codes, such as the 0 or -1 set by PaginatorOperation, go only to the operation
            // callback.
            if (error != null && (error.getStatusCode() == 400 || error.getStatusCode() == 401 ||
                    error.getStatusCode() == 404 || error.getStatusCode() == 403 || error.getStatusCode() >= 500)) {
                if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS
                        || operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY
                        || operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID
                        || operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS
                        || operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                        || operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID) {
                    // For beacon lookups, the cache gets an empty beacon list tagged with the
                    // error code and with the identifier that was searched for.
                    BeaconUpdateInfo bui = new BeaconUpdateInfo();
                    bui.setVersion(error.getStatusCode());
                    bui.setBeacons(new ArrayList<>());
                    if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY) {
                        PaginatedRequestOperation op1 = (PaginatedRequestOperation) operation;
                        bui.setBeaconId(op1.getIbeaconKey());
                        bui.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.IBEACON_KEY);
                    } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS) {
                        PaginatedRequestOperation op1 = (PaginatedRequestOperation) operation;
                        bui.setBeaconId(op1.getBluetoothAddress());
                        bui.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.BLUETOOTH_ADDRESS);
                    } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID) {
                        PaginatedRequestOperation op1 = (PaginatedRequestOperation) operation;
                        bui.setBeaconId(op1.getEddystoneUid());
                        bui.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.EDDYSTONE_UID);
                    } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {
                        // This type is handled as a GetObjectsOperation, and its URL is used as
                        // the identifier.
                        GetObjectsOperation getObjOp = (GetObjectsOperation) operation;
                        bui.setBeaconId(getObjOp.getUrl());
                        bui.setIdentifierType(BCBeaconUpdates.BCBeaconIdentifierType.BLUETOOTH_ADDRESS);
                    } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID
                            || operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_ACCESS_SUMMARIES_IN_SITE_WITH_SITE_ID) {
                        PaginatedRequestOperation op1 = (PaginatedRequestOperation) operation;
                        bui.setBeaconName(op1.getSiteId());
                    }
                    BeaconCacheManager cache = ServiceRegistry.getInstance().getApiClient();
                    cache.handleSyncResult(bui);
                } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {
                    // A failed single-site fetch is reported to the site cache with the error
                    // code, the site id and no sites.
                    BCSiteSyncResult siteSyncResult = new BCSiteSyncResult();
                    siteSyncResult.setHttpStatusCode(error.getStatusCode());
                    siteSyncResult.setSiteID(((PaginatedRequestOperation) operation).getSiteId());
                    SiteCacheManager siteCache = ServiceRegistry.getInstance().getBeaconCache();
                    siteCache.cacheSitesFromSyncResult(siteSyncResult);
                }
                LogHelper.Logger.trace("BCPaginator", String.format("opeation fail: code %d, op-type: %s", error.getStatusCode(), operation.getOperationType()));
            }
            // Reached for every failure, including the ones the caches ignore.
            listener.onFailure(operation, error);
        }
    };

    /**
     * Sets only the resource path; the operation, parameters and both callbacks stay null.
     */
    public Paginator(String url) {
        this.resourcePath = url;
        initLists();
    }

    /**
     * The operation callback receives the final result, and the error callback takes over long
     * endpoints.
     */
    public Paginator(BCOperation operation, String path, Map<String, String> p, OperationCallback operationCallback, ErrorCallback longOperationCallback) {
        this.operation = operation;
        this.resourcePath = path;
        this.params = p;
        listener = operationCallback;
        longOperationListener = longOperationCallback;
        initLists();
    }

    /**
     * Resets the pagination and flags and creates empty lists; called only from the constructors.
     */
    private void initLists() {
        pagination = new BCPagination();
        loading = false;
        fetchAll = false;
        beacons = Collections.synchronizedList(new ArrayList<BCBeaconInternal>());
        sites = Collections.synchronizedList(new ArrayList<BCSiteInternal>());
        categories = Collections.synchronizedList(new ArrayList<BCCategory>());
        beaconRegions = Collections.synchronizedList(new ArrayList<BCBeaconRegion>());
        teams = Collections.synchronizedList(new ArrayList<BCTeam>());
        apps = Collections.synchronizedList(new ArrayList<BCAppInternal>());
        teammates = Collections.synchronizedList(new ArrayList<BCPerson>());
        alerts = Collections.synchronizedList(new ArrayList<BCAlert>());
    }

    private void loadNextPage() {
        // The next page number comes from the pagination parsed from the last response.
        int currentPage = getCurrentPage();
        loadPage(currentPage + 1);
    }

    /**
     * Builds a URL template with ':currentPage' and ':perPage' placeholders, which
     * PaginatorOperation fills per request. It then appends the parameters, URL-encoded in UTF-8,
     * in the map's iteration order. Example: path 'beacons' with {q: 'a b'} gives
     * 'beacons?page=:currentPage&perPage=:perPage&q=a+b'. A pair that fails to encode is logged
     * and skipped.
     */
    private String buildUrl() {
        String url = resourcePath + "?page=:currentPage&perPage=:perPage";
        if (params != null) {
            for (String key : params.keySet()) {
                try {
                    String encodedKey = URLEncoder.encode(key, "UTF-8");
                    String value = URLEncoder.encode(params.get(key), "UTF-8");
                    url += "&" + encodedKey + "=" + value;
                } catch (UnsupportedEncodingException e) {
                    LogHelper.Logger.error("BCPaginator", e.toString());
                }
            }
        }
        return url;
    }

    /**
     * Starts one asynchronous page request unless the path is blank or a request is already
     * loading. The task shares this paginator's current pagination object and callback.
     */
    private void loadPage(int page) {
        if (StringUtils.isBlank(resourcePath)) {
            LogHelper.Logger.trace("BCPaginator", "Need to set resourcePath.");
            return;
        }
        if (!loading) {
            currentTask = new PaginatorOperation();
            currentTask.setPagination(pagination);
            currentTask.setUrl(buildUrl());
            currentTask.setCallback(callback);
            currentTask.executeOnExecutor(ThreadPool.EXECUTOR, page);
            // Set after the task is queued; the success callback clears it.
            loading = true;
        }
    }

    /**
     * Cancels only the task currently in flight.
     */
    public synchronized void cancel() {
        if (currentTask != null) {
            currentTask.cancel(true);
        }
    }

    public int getCurrentPage() {
        return pagination.getPage();
    }

    /**
     * False once the last parsed page number has reached the page count.
     */
    public boolean hasMorePages() {
        return (pagination.getPage() < pagination.getPageCount());
    }

    /**
     * Requests every page, starting with the first one.
     */
    public void fetchAllPages() {
        // Fetch-all mode is set before the first request so that the success callback keeps
        // paging.
        fetchAll = true;
        loadPage(1);
    }

    public BCPagination getPagination() {
        return pagination;
    }
}
