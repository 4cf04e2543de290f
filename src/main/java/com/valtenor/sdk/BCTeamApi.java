/*
 * Gives one team a client for its apps, sites, categories, beacons, invites, teammates, alerts and
 * insights on the server. Each public request method stores the caller's callback in the shared
 * mTeamCallback field, builds an operation whose path or parameters carry the team id, and runs it
 * with the shared mOperationCallback. That listener switches on the operation's class and type,
 * refreshes the matching cache and timestamp, and then reports to whatever callback mTeamCallback
 * holds at that moment. Apps, categories, invites and teammates are cached here as arrays. Sites
 * and beacons live in registry-wide caches that are filtered by team id, and only their load time
 * and count are kept here. Since there is one callback field, a later call replaces the callback
 * that earlier pending operations will report to.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-team request and cache holder. setTeamID should be called first, because every path, created
 * object and cache filter below reads id at the moment of the call.
 */
public class BCTeamApi {

    protected static final String TAG = "BCTeamApi";

    /**
     * Team id. It is embedded in request paths and query parameters, stamped onto apps, sites,
     * categories and invites before they are posted, and compared against team ids when filtering
     * the shared site and beacon caches.
     */
    protected String id;

    /**
     * Set to the time of the last successful app load. It is reset to null after an app is created
     * or deleted, and hasAppsCacheExpired hands that value to DateUtils.isStale.
     */
    protected Date mCachedAppsAt;
    protected BCApp[] mCachedApps;

    protected Date mCachedCategoriesAt;
    protected BCCategory[] mCachedCategories;

    /**
     * The getter for these regions returns null until the array is assigned, and
     * hasCachedBeaconRegionsCacheExpired judges staleness from the timestamp alone.
     */
    protected Date mCachedBeaconRegionsAt;
    protected BCBeaconRegion[] mCachedBeaconRegions;

    /**
     * Only the load time and count are kept here; the beacon objects themselves sit in the
     * registry's api client cache and are read back through getCachedBeacons.
     */
    protected Date mCachedBeaconsAt;

    protected Date mCachedSitesAt;
    /**
     * Number of sites returned by the last GET_SITES response, starting at 0. hasSitesCacheExpired
     * compares it with the team's sites still in the shared cache.
     */
    protected Integer mNumberOfSitesCached = 0;

    /**
     * The timestamp is also cleared after a team invite is sent, so a cacheOK request checks a
     * null date.
     */
    protected Date mCachedTeamInvitesAt;
    protected BCTeamInvite[] mCachedTeamInvites;

    /**
     * Cleared together with the invite timestamp after a successful invite, since an invite can
     * change the teammate list.
     */
    protected Date mCachedTeammatesAt;
    protected BCPerson[] mCachedTeammates;

    /**
     * Running site total that callers set through setSiteCount. It is incremented when a
     * create-site request succeeds and decremented when a delete-site request succeeds, and is
     * kept apart from mNumberOfSitesCached.
     */
    protected Integer siteCount;
    /**
     * These three fields hold the parameters of the latest insights request. The insights success
     * branch copies them onto the returned object, so each response shows the values in place when
     * it arrives. mDuration is set from a primitive long, so after the first request it is never
     * null.
     */
    private BCInsights.BCInsightsPeriod mPeriod;
    private Date mEndDate;
    private Long mDuration;

    /**
     * Count of all beacons in the last GET_BEACONS response, compared later with the team-filtered
     * size of getCachedBeacons.
     */
    protected Integer mNumberOfBeaconsCached;
    private transient BCTeamCallback mTeamCallback; // not part of the team JSON that updateTeam sends
    /**
     * Categories confirmed so far in the current createCategories batch. Each createCategories
     * call replaces it with a new empty list.
     */
    private List<BCCategory> mCreatedCategories;

    /**
     * Single listener shared by every operation in this class. onSuccess first routes deletes by
     * class, then picks a branch by operation type. A type with no branch is ignored.
     */
    private OperationCallback mOperationCallback = new OperationCallback() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onSuccess(BCOperation operation, Bundle parameters) {
            // Delete operations are matched by class, and onDeleteSuccess reads their exact kind
            // from the success parameters rather than from getOperationType.
            if (operation instanceof DeleteObjectsOperation) {
                onDeleteSuccess(operation, parameters);
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_TEAM) {
                if (mTeamCallback != null) {
                    mTeamCallback.onDidUpdateTeam();
                }

            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_APP) {
                // The new app is not added to mCachedApps. Clearing the timestamp makes the next
                // cache check run against a null date instead.
                BCAppInternal newApp = parameters.getParcelable("ValteNorSDK_APP");
                mCachedAppsAt = null;

                if (mTeamCallback != null) {
                    mTeamCallback.onDidCreateApp(newApp);
                }

            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS) {
                List<BCAppInternal> results = parameters.getParcelableArrayList("ValteNorSDK_APPS");
                // The loaded list is stored as an array, and the callback receives the fixed-size
                // list view that getCachedApps builds over it.
                mCachedApps = results.toArray(new BCAppInternal[results.size()]);
                mCachedAppsAt = new Date();

                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadApps(getCachedApps());
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES) {
                List<BCPerson> results = parameters.getParcelableArrayList("ValteNorSDK_TEAMMATES");

                mCachedTeammates = results.toArray(new BCPerson[results.size()]);
                mCachedTeammatesAt = new Date();

                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadTeammates(getCachedTeammates());
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_SITE) {
                BCSiteInternal site = parameters.getParcelable("ValteNorSDK_SITE");
                try {
                    // The new site is put into the registry-wide site cache. Any exception is only
                    // logged, and the count update and callback below still run.
                    SiteCacheManager cacheManager = ServiceRegistry.getInstance().getBeaconCache();
                    cacheManager.cacheSite(site);
                } catch (Exception exception) {
                    LogHelper.Logger.error(TAG, exception.toString());
                }
                // mNumberOfSitesCached is left as it was here, while hasSitesCacheExpired counts
                // this team's sites in the shared cache.
                siteCount++;
                if (mTeamCallback != null) {
                    mTeamCallback.onDidCreateSite(site);
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES) {
                // When the list is null, nothing is cached, no timestamp is set and no callback
                // fires.
                List results = parameters.getParcelableArrayList("ValteNorSDK_SITES");

                if (results != null) {

                    SiteCacheManager cacheManager = ServiceRegistry.getInstance().getBeaconCache();

                    // The loaded sites are wrapped in a sync result with status 200 so that the
                    // site cache's existing sync path stores them.
                    BCSiteSyncResult sitesResult = new BCSiteSyncResult();
                    sitesResult.setHttpStatusCode(200);
                    sitesResult.setSites(results);

                    cacheManager.cacheSitesFromSyncResult(sitesResult);
                    // Example: three sites are loaded, so the value is 3. A later successful
                    // deleteSite removes one from the cache, getCachedSites then returns 2, and
                    // hasSitesCacheExpired reports true because 3 differs from 2.
                    mNumberOfSitesCached = results.size();

                    mCachedSitesAt = new Date();

                    if (mTeamCallback != null) {
                        mTeamCallback.onDidLoadSites(results);
                    }
                }

            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY) {
                BCCategory category = parameters.getParcelable("ValteNorSDK_CATEGORY");

                mCachedCategoriesAt = null;

                if (mTeamCallback != null) {
                    mTeamCallback.onDidCreateCategory(category);
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES) {
                // All categories created from the createCategories(List<BCCategory> categories, BCTeamCallback teamCallback)
                // method call share the same bundle. Save list to know the number of operations that need to
                // complete successfully for this call to be considered a success
                List categories = parameters.getParcelableArrayList("ValteNorSDK_CATEGORIES");
                // Each successful post in a batch adds its category to the list. Example: with a
                // batch of 3 where one post fails, the list stops at 2, so the success callback
                // below never fires and only onFailure reports the failed post.
                BCCategory category = parameters.getParcelable("ValteNorSDK_CATEGORY");

                mCachedCategoriesAt = null;

                mCreatedCategories.add(category);

                // Done creating categories. Those that failed will invoke the onFailure callback.
                if (mCreatedCategories.size() == categories.size()) {
                    if (mTeamCallback != null) {
                        mTeamCallback.onDidCreateCategory(category);
                    }
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES) {
                List<BCCategory> results = parameters.getParcelableArrayList("ValteNorSDK_CATEGORIES");

                // Replaces the whole cached category array and stamps the load time. The callback
                // gets the list view built over the new array.
                mCachedCategories = results.toArray(new BCCategory[results.size()]);
                mCachedCategoriesAt = new Date();

                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadCategories(getCachedCategories());
                }

            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS) {
                // When the list is null, the cache, count and timestamp are left untouched and no
                // callback fires.
                List beaconResults = parameters.getParcelableArrayList("ValteNorSDK_BEACONS");

                if (beaconResults != null) {
                    BeaconCacheManager cacheManager = ServiceRegistry.getInstance().getApiClient();
                    // Beacons are wrapped in an update-info object with version 200 and handed to
                    // the api client's handleSyncResult, which stores them in the shared beacon
                    // cache.
                    BeaconUpdateInfo updateInfo = new BeaconUpdateInfo();
                    updateInfo.setVersion(200);

                    updateInfo.setBeacons(beaconResults);

                    cacheManager.handleSyncResult(updateInfo);

                    mNumberOfBeaconsCached = beaconResults.size();
                    mCachedBeaconsAt = new Date();

                    if (mTeamCallback != null) {
                        // The callback receives this team's beacons read back from the shared
                        // cache, not the raw response list.
                        mTeamCallback.onDidLoadBeacons((List) getCachedBeacons());
                    }
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES) {
                List<BCTeamInvite> results = parameters.getParcelableArrayList("ValteNorSDK_TEAM_INVITES");

                // Replaces the cached invite array and stamps the load time. The callback receives
                // the list view over the new array.
                mCachedTeamInvites = results.toArray(new BCTeamInvite[results.size()]);
                mCachedTeamInvitesAt = new Date();

                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadTeamInvites(getCachedTeamInvites());
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_SEND_TEAM_INVITE) {
                BCTeamInvite teamInvite = parameters.getParcelable("ValteNorSDK_TEAM_INVITE");

                // Both timestamps are cleared after an invite is sent, so the next cacheOK request
                // for invites or teammates checks a null date.
                mCachedTeamInvitesAt = null;
                mCachedTeammatesAt = null;

                if (mTeamCallback != null) {
                    mTeamCallback.onDidSendTeamInvite(teamInvite);
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS) {
                // Alerts are not cached; the response list is passed straight to the callback.
                ArrayList alerts = parameters.getParcelableArrayList("ValteNorSDK_ALERTS");

                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadAlerts(alerts);
                }
            } else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS) {
                BCTeamInsights insights = parameters.getParcelable("ValteNorSDK_TEAM_INSIGHTS");


                // The stored request values are copied onto the response object, overriding
                // whatever it carried for end date, period and duration.
                if (mEndDate != null) {
                    insights.setEndDate(mEndDate);
                }
                if (mPeriod != null) {
                    insights.setPeriod(mPeriod);
                }
                if (mDuration != null) {
                    insights.setDuration(mDuration);
                }

                if (mTeamCallback != null) {
                    mTeamCallback.onDidLoadTeamInsights(insights);
                }
            }
        }

        // Progress updates are ignored for every operation type.
        @Override
        public void onProgress(BCOperation operation, Bundle progressData) {
        }

        private void onDeleteSuccess(BCOperation operation, Bundle parameters) {
            // The delete kind is read from the ValteNorSDK_OPERATION_TYPE entry of the success
            // parameters. A kind other than app, site or category leaves state unchanged and
            // reports nothing.
            final BCOperation.BCOperationType type = (BCOperation.BCOperationType)
                    parameters.getSerializable("ValteNorSDK_OPERATION_TYPE");

            if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_APP) {
                mCachedAppsAt = null;

                if (mTeamCallback != null) {
                    mTeamCallback.onDidDeleteApp();
                }
            } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_SITE) {
                // The site comes from the bundle that deleteSite attached to the operation. It is
                // removed from the shared cache, and siteCount is decremented; the site timestamp
                // is kept.
                BCSiteInternal site = parameters.getParcelable("ValteNorSDK_SITE");
                SiteCacheManager cache = ServiceRegistry.getInstance().getBeaconCache();
                cache.removeCachedSite(site);
                siteCount--;
                if (mTeamCallback != null) {
                    mTeamCallback.onDidDeleteSite();
                }
            } else if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_CATEGORY) {
                mCachedCategoriesAt = null;

                if (mTeamCallback != null) {
                    mTeamCallback.onDidDeleteCategory();
                }
            }
        }

        @Override
        public void onFailure(BCOperation operation, BCError error) {
            if (mTeamCallback != null) {
                mTeamCallback.onDidFailWithError(error);
            }
        }
    };

    /**
     * Create a new app.
     */
    public void createApp(BCApp app, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        // app must be a BCAppInternal; the cast throws ClassCastException otherwise.
        BCAppInternal appInternal = (BCAppInternal)app;

        try {
            // The caller's object is changed in place so that the serialized body carries this
            // team's id.
            appInternal.setTeamID(this.id);

            // Gson turns the app into a JSON string, which is then parsed into a JSONObject body.
            // On JSONException the request is not sent, and the callback receives neither success
            // nor failure.
            String appJson = GsonProvider.getGson().toJson(appInternal, BCAppInternal.class);
            JSONObject result = new JSONObject(appJson);

            PostObjectsOperation operation = new PostObjectsOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_APP);
            operation.setPath("apps");
            operation.setBody(result);
            operation.execute(this.mOperationCallback, null);
        } catch (JSONException exception) {
            LogHelper.Logger.error(TAG, exception.toString());
        }
    }

    /**
     * Create a new category.
     */
    public void createCategory(BCCategory category, BCTeamCallback teamCallback) {
        // Passing a null bundle selects the single-category type, so the batch list is not used.
        createCategory(category, teamCallback, null);
    }

    /**
     * Create an array of new categories.
     */
    public void createCategories(List<BCCategory> categories, BCTeamCallback teamCallback) {
        // The batch list must be reset before any post, because each success adds to it and is
        // compared against the size of the shared list. An empty input list posts nothing and
        // fires no callback.
        mCreatedCategories = new ArrayList<>();

        Bundle bundle = new Bundle();
        // One bundle holds the full list and is shared by every post in the batch, which lets each
        // success response see the batch size.
        bundle.putParcelableArrayList("ValteNorSDK_CATEGORIES", (ArrayList) categories);
        for (BCCategory category : categories) {
            createCategory(category, teamCallback, bundle);
        }
    }

    /**
     * Create a site.
     */
    public void createSite(BCSite site, BCTeamCallback teamCallback) {
        // site must be a BCSiteInternal. The team id is stamped on it before it is serialized.
        BCSiteInternal siteInternal = (BCSiteInternal) site;

        this.mTeamCallback = teamCallback;

        try {
            siteInternal.setTeamID(this.id);

            String siteJson = GsonProvider.getGson().toJson(siteInternal, BCSiteInternal.class);
            JSONObject result = new JSONObject(siteJson);

            PostObjectsOperation operation = new PostObjectsOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_SITE);
            operation.setPath("sites");
            operation.setBody(result);
            operation.execute(this.mOperationCallback, null);
        } catch (JSONException exception) {
            LogHelper.Logger.error(TAG, exception.toString());
        }
    }

    /**
     * Delete an app.
     */
    public void deleteApp(BCApp bcApp, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;
        BCAppInternal app = (BCAppInternal)bcApp;

        DeleteObjectsOperation operation = new DeleteObjectsOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_APP);
        // The app is addressed by its app id under apps/, and success clears the app timestamp.
        operation.setPath("apps/" + app.getAppID());
        operation.execute(this.mOperationCallback);
    }

    public void deleteSite(BCSite bcSite, BCTeamCallback teamCallback) {
        BCSiteInternal site = (BCSiteInternal)bcSite;
        this.mTeamCallback = teamCallback;
        Bundle bundle = new Bundle();
        // The site travels in the operation's parameters so that onDeleteSuccess can remove that
        // same site from the shared cache.
        bundle.putParcelable("ValteNorSDK_SITE", site);

        DeleteObjectsOperation operation = new DeleteObjectsOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_SITE);
        operation.setPath("sites/" + site.getSiteID());
        operation.setParameters(bundle);
        operation.execute(this.mOperationCallback);
    }

    public void deleteCategory(BCCategory category, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        DeleteObjectsOperation operation = new DeleteObjectsOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_CATEGORY);
        // On success only the category timestamp is cleared; the cached array keeps the deleted
        // category until the next fetch.
        operation.setPath("categories/" + category.getCategoryID());
        operation.execute(this.mOperationCallback);
    }

    public void getAlertsFromDate(Date startDate, Date endDate, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        PaginatedRequestOperation operation = new PaginatedRequestOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_ALERTS);
        operation.setPath("teams/" + id + "/alerts");

        // Both bounds are formatted by DateFormatter and sent as the fromUtcDate and toUtcDate
        // query parameters of a paginated request. Results are never cached.
        String fromDate = DateFormatter.format(startDate);
        String toDate = DateFormatter.format(endDate);

        Map<String, String> params = new HashMap<>();
        params.put("fromUtcDate", fromDate);
        params.put("toUtcDate", toDate);

        operation.setParameters(params);
        operation.execute(this.mOperationCallback, null);
    }

    /**
     * Get an array of apps.
     */
    public void getApps(boolean cachedOK, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        // With cachedOK true and an unexpired cache, the callback is called at once with the
        // cached list, before this method returns, and no request is made. Otherwise the apps are
        // fetched and the callback fires from onSuccess.
        if (cachedOK && !this.hasAppsCacheExpired()) {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadApps(this.getCachedApps());
            }
        } else {
            PaginatedRequestOperation operation = new PaginatedRequestOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_APPS);
            operation.setPath("teams/" + this.id + "/apps");
            operation.execute(this.mOperationCallback, null);
        }
    }

    public void getBeacons(boolean cachedOK, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;
        // The same choice as for apps applies here, except that expiry also counts the beacons, so
        // a changed shared cache forces a fetch.
        if (cachedOK && !this.hasBeaconsCacheExpired()) {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadBeacons((List) this.getCachedBeacons());
            }
        } else {
            PaginatedRequestOperation operation = new PaginatedRequestOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS);
            operation.setPath("teams/" + this.id + "/beacons");
            operation.execute(this.mOperationCallback, null);
        }
    }

    /**
     * Get an array of cached apps.
     *
     * If the cache has not been loaded or has expired, the property is a stale value or may be nil.
     */
    public List<BCApp> getCachedApps() {
        // Returns null until apps have loaded once. Otherwise it returns a fixed-size list backed
        // by the array: set writes through to the array, and add or remove throws.
        if (this.mCachedApps == null) {
            return null;
        }

        return Arrays.asList(this.mCachedApps);
    }

    /**
     * Get when the apps were cached.
     */
    public Date getCachedAppsAt() {
        return this.mCachedAppsAt;
    }

    /**
     * Get an array of cached beacon regions.
     *
     * If the cache has not been loaded or has expired, the property is a stale value or may be nil.
     */
    public List<BCBeaconRegion> getCachedBeaconRegions() {
        if (this.mCachedBeaconRegions == null) {
            return null;
        }

        return Arrays.asList(this.mCachedBeaconRegions);
    }

    /**
     * Get when the beacon regions were cached.
     */
    public Date getCachedBeaconRegionsAt() {
        return this.mCachedBeaconRegionsAt;
    }

    /**
     * Get the cached beacons.
     */
    public List<? extends BCBeacon> getCachedBeacons() {
        // Queries the api client's shared beacon cache on every call and keeps only beacons whose
        // team id equals id. Beacons with no team id are excluded.
        return ServiceRegistry.getInstance().getApiClient().findBeacons(new BCPredicate<BCBeaconInternal>() {
            @Override
            public boolean apply(BCBeaconInternal item) {
                if (item != null && item.getTeamID() != null) {
                    return item.getTeamID().equals(id);

                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Get when the beacons were cached.
     */
    public Date getCachedBeaconsAt() {
        return this.mCachedBeaconsAt;
    }

    /**
     * Get an array of cached categories.
     *
     * If the cache has not been loaded or has expired, the property is a stale value or may be nil.
     */
    public List<BCCategory> getCachedCategories() {
        if (this.mCachedCategories == null) {
            return null;
        }

        return Arrays.asList(this.mCachedCategories);
    }

    /**
     * Get when the categories were cached.
     */
    public Date getCachedCategoriesAt() {
        return this.mCachedCategoriesAt;
    }

    /**
     * Get the cached site with the specified siteID.
     */
    public BCSiteInternal getCachedSiteWithSiteID(String siteID) {

        // A blank id returns null without touching the cache. Otherwise the team-filtered sites
        // are scanned and the first one with an equal site id is returned, or null when none
        // matches.
        if (StringUtils.isBlank(siteID)) {
            return null;
        }

        for (BCSiteInternal site: this.getCachedSites()) {
            if (site.getSiteID().equals(siteID)) {
                return site;
            }
        }

        return null;
    }

    /**
     * Get an array of cached sites.
     */
    public List<BCSiteInternal> getCachedSites() {
        // Reads the registry-wide site cache each time and narrows it to this team, so sites
        // cached by other teams are never returned.
        List<BCSiteInternal> cachedSites = ServiceRegistry.getInstance().getBeaconCache().getCachedSites();
        return ListFilters.filterByTeamId(cachedSites, this.id);
    }

    /**
     * Get when the sites were cached.
     */
    public Date getCachedSitesAt() {
        return this.mCachedSitesAt;
    }

    /**
     * Get an array of cached team invites.
     *
     * If the cache has not been loaded or has expired, the property is a stale value or may be nil.
     */
    public List<BCTeamInvite> getCachedTeamInvites() {
        if (this.mCachedTeamInvites == null) {
            return null;
        }

        return Arrays.asList(this.mCachedTeamInvites);
    }

    /**
     * Get when the team invites were cached.
     */
    public Date getCachedTeamInvitesAt() {
        return this.mCachedTeamInvitesAt;
    }

    /**
     * Get an array of cached teammates.
     *
     * If the cache has not been loaded or has expired, the property is a stale value or may be nil.
     */
    public List<BCPerson> getCachedTeammates() {
        if (this.mCachedTeammates == null) {
            return null;
        }

        return Arrays.asList(this.mCachedTeammates);
    }

    /**
     * Get when the teammates were cached.
     */
    public Date getCachedTeammatesAt() {
        return this.mCachedTeammatesAt;
    }

    /**
     * Get an array of categories.
     */
    public void getCategories(boolean cacheOK, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        // Categories are fetched from the top-level categories path with teamID as a query
        // parameter, rather than from a path under the team.
        if (cacheOK && !this.hasCategoriesCacheExpired()) {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadCategories(this.getCachedCategories());
            }

        } else {
            PaginatedRequestOperation categoriesOperation = new PaginatedRequestOperation();
            categoriesOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_CATEGORIES);
            categoriesOperation.setPath("categories");

            Map<String, String> params = new HashMap<>();
            params.put("teamID", this.id);
            categoriesOperation.setParameters(params);
            categoriesOperation.execute(this.mOperationCallback, null);
        }
    }

    /**
     * How many beacons were cached.
     */
    public Integer getNumberOfBeaconsCached() {
        // Count of beacons from the last beacon load, or null before any load.
        return this.mNumberOfBeaconsCached;
    }

    public Integer getNumberOfSitesCached() {
        // Size of the last site load, which is 0 until a GET_SITES response with a non-null list
        // arrives.
        return this.mNumberOfSitesCached;
    }

    public Integer getSiteCount() {
        // Value supplied through setSiteCount and adjusted by successful site creates and deletes.
        // It is not derived from any cache.
        return siteCount;
    }

    public void setSiteCount(Integer siteCount) {
        this.siteCount = siteCount;
    }

    /**
     * Get an array of sites.
     */
    public void getSites(boolean cacheOK, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        // On a cache hit the callback receives this team's sites taken from the shared cache, cast
        // to a raw List.
        if (cacheOK && !this.hasSitesCacheExpired()) {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadSites((List) this.getCachedSites());
            }
        } else {
            PaginatedRequestOperation operation = new PaginatedRequestOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES);
            operation.setPath("teams/" + this.id + "/sites");
            operation.execute(this.mOperationCallback, null);
        }
    }

    /**
     * Get the team ID.
     */
    public String getTeamID() {
        return this.id;
    }

    public void getTeamInsightsForEndDate(final Date endDate, BCInsights.BCInsightsPeriod period, long duration, BCTeamCallback teamCallback) {
        mTeamCallback = teamCallback;
        // The parameters are stored before the request is sent so that the insights success branch
        // can copy them onto the response.
        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INSIGHTS);
        operation.setPath("teams/" + id + "/insights");

        String endDateString = DateFormatter.format(endDate);
        // The period is sent as the integer from BCInsights.getPeriodAsInt, and the UTC offset
        // from TimeZoneOffset goes with it as offset.
        String periodString = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationString = String.valueOf(duration);
        String timeZoneOffset = TimeZoneOffset.getUtcOffset();

        Map<String, String> params = new HashMap<>();
        params.put("endDate", endDateString);
        params.put("period", periodString);
        params.put("duration", durationString);
        params.put("offset", timeZoneOffset);

        operation.setParams(params);
        operation.execute(mOperationCallback);
    }

    /**
     * Get team invites.
     */
    public void getTeamInvites(boolean cacheOK, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        if (cacheOK && !this.hasTeamInvitesCacheExpired()) {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadTeamInvites(this.getCachedTeamInvites());
            }
        } else {
            // Invites use a plain GetObjectsOperation on the top-level teaminvites path filtered
            // by the teamID parameter, not a paginated request.
            GetObjectsOperation operation = new GetObjectsOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAM_INVITES);
            operation.setPath("teaminvites");

            Map<String, String> params = new HashMap<>();
            params.put("teamID", this.id);
            operation.setParams(params);
            operation.execute(this.mOperationCallback);
        }
    }

    /**
     * Get team members.
     */
    public void getTeammates(boolean cacheOK, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        if (cacheOK && !this.hasTeammatesCacheExpired()) {
            if (this.mTeamCallback != null) {
                this.mTeamCallback.onDidLoadTeammates(this.getCachedTeammates());
            }
        } else {
            // Teammates are fetched with a paginated request under the team path, and success
            // replaces the whole cached array.
            PaginatedRequestOperation operation = new PaginatedRequestOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMMATES);
            operation.setPath("teams/" + this.id + "/teammates");
            operation.execute(this.mOperationCallback, null);
        }
    }

    public boolean hasAppsCacheExpired() {
        // Expiry here depends only on the stored time, which is null after a create or delete.
        return DateUtils.isStale(this.mCachedAppsAt);
    }

    // Also expired when the beacon cache no longer holds as many team beacons as were loaded.
    public boolean hasBeaconsCacheExpired() {
        return DateUtils.isStale(this.mCachedBeaconsAt) || (this.mNumberOfBeaconsCached != this.getCachedBeacons().size());
    }

    public boolean hasCachedBeaconRegionsCacheExpired() {
        return DateUtils.isStale(this.mCachedBeaconRegionsAt);
    }

    public boolean hasCategoriesCacheExpired() {
        return DateUtils.isStale(this.mCachedCategoriesAt);
    }

    // Also expired when the site cache no longer holds as many team sites as were loaded.
    public boolean hasSitesCacheExpired() {
        // Both sides are int values once unboxed, so the comparison is numeric. A stale time alone
        // is enough and skips the cache count.
        return DateUtils.isStale(this.mCachedSitesAt) || this.mNumberOfSitesCached != this.getCachedSites().size();
    }

    public boolean hasTeamInvitesCacheExpired() {
        // Decided only by the invite timestamp, which a successful sendTeamInvite clears.
        return DateUtils.isStale(this.mCachedTeamInvitesAt);
    }

    public boolean hasTeammatesCacheExpired() {
        return DateUtils.isStale(this.mCachedTeammatesAt);
    }

    /**
     * Set the team ID.
     */
    public void setTeamID(String teamID) {
        // Changing the id does not clear cached arrays, counts or timestamps; only later reads and
        // the team filters pick up the new value.
        this.id = teamID;
    }

    /**
     * Update the team.
     */
    public void updateTeam(BCTeam team, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        try {
            // The whole team object is serialized and sent with PUT to teams/<id>. Unlike the
            // create methods, no team id is stamped on it. Success only calls onDidUpdateTeam and
            // leaves every cache as it was.
            String teamJSON = GsonProvider.getGson().toJson(team, BCTeam.class);
            JSONObject payload = new JSONObject(teamJSON);

            PutObjectsOperation operation = new PutObjectsOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_UPDATE_TEAM);
            operation.setPath("teams/" + this.id);
            operation.setPayload(payload);
            operation.execute(this.mOperationCallback);
        } catch (JSONException exception) {
            LogHelper.Logger.error(TAG, exception.toString());
        }
    }

    /**
     * Send a team invite.
     */
    public void sendTeamInvite(BCTeamInvite teamInvite, BCTeamCallback teamCallback) {
        this.mTeamCallback = teamCallback;

        try {
            // The invite is stamped with this team's id and posted to teaminvites. Success clears
            // both the invite and teammate timestamps.
            teamInvite.setTeamID(this.id);

            String teamJSON = GsonProvider.getGson().toJson(teamInvite, BCTeamInvite.class);
            JSONObject payload = new JSONObject(teamJSON);

            PostObjectsOperation operation = new PostObjectsOperation();
            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_SEND_TEAM_INVITE);
            operation.setPath("teaminvites");
            operation.setBody(payload);
            operation.execute(this.mOperationCallback, null);
        } catch (JSONException exception) {
            LogHelper.Logger.error(TAG, exception.toString());
        }
    }

    /**
     * Used by createCategory(BCCategory category, BCTeamCallback teamCallback)
     * and createCategories(List<BCCategory> categories, BCTeamCallback teamCallback).
     */
    private void createCategory(BCCategory category, BCTeamCallback teamCallback, Bundle bundle) {
        // A non-null bundle switches the type to the batch type, which sends the success into the
        // branch that counts confirmed categories against the batch size.
        this.mTeamCallback = teamCallback;

        BCOperation.BCOperationType operationType = BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY;
        if (bundle != null) {
            operationType = BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES;
        }

        try {
            // The caller's category is changed in place with this team's id before it is
            // serialized into the request body.
            category.setTeamID(this.id);

            String categoryJSON = GsonProvider.getGson().toJson(category, BCCategory.class);
            JSONObject result = new JSONObject(categoryJSON);

            PostObjectsOperation operation = new PostObjectsOperation();
            operation.setOperationType(operationType);
            operation.setPath("categories");

            if (bundle != null) {
                // The shared bundle with the full list is attached, and the batch branch of
                // onSuccess reads that list back from the success parameters.
                operation.setBundle(bundle);
            }

            operation.setBody(result);
            operation.execute(this.mOperationCallback, null);
        } catch (JSONException exception) {
            LogHelper.Logger.error(TAG, exception.toString());
        }
    }
}
