/*
 * Wraps one beacon's identity fields and turns each beacon request into a network operation whose
 * result comes back through one shared dispatcher. Each request method first stores the caller's
 * callback in mBeaconCallback. It then builds a Get, Put or Post operation with a type and a path
 * built from the beacon or team ID, and runs it with mOperationCallback. That dispatcher looks at
 * the operation type and forwards the parsed result to whichever callback was stored last.
 * Switching teams chains a category lookup, optional category creation and a beacon update, and it
 * restores the old team and site fields if the update fails.
 */
package com.valtenor.sdk;

import static com.valtenor.sdk.BCCategory.BCCategoryType.BC_CATEGORY_TYPE_VALTENOR;
import static com.valtenor.sdk.BCOperation.BCOperationType.*;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.valtenor.sdk.BCInsights.BCInsightsPeriod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the ID, team, site and category fields of one beacon, plus the request methods that read
 * them. updateBeacon and switchToTeam pass an instance of this class to Gson, which serializes it
 * as BCBeaconInternal.
 */
class BCBeaconApi {

    private static final String TAG = "BCBeaconApi";

    /**
     * One lock object per field, so each getter and setter pair synchronizes only with itself. The
     * switchToTeam methods write teamID, siteID, siteName and categories directly without these
     * locks, and the request methods read id directly; volatile is what makes those unlocked reads
     * and writes visible across threads.
     */
    private final Object mBeaconIDLock = new Object();
    private final Object TeamIDLock = new Object();
    private final Object mSiteIDLock = new Object();
    private final Object mSiteNameLock = new Object();
    private final Object mSiteLock = new Object();
    private final Object mCategoriesLock = new Object();
    private final Object mCustomValuesLock = new Object();
    protected volatile String id;
    protected volatile String teamID;
    protected volatile String siteID;
    protected volatile String siteName;
    protected volatile BCSite site;
    protected volatile BCCategory[] categories;
    protected volatile BCCustomValue[] customValues;
    /**
     * Every request method overwrites this before running its operation, so results and errors of
     * an operation still in flight go to the callback of the most recent call.
     */
    protected transient BCBeaconCallback mBeaconCallback; // not part of the beacon JSON that updateBeacon sends
    /**
     * Shared by every operation this class starts; one instance serves all request types, which is
     * why onSuccess branches on the operation type instead of each request getting its own
     * listener.
     */
    protected OperationCallback mOperationCallback = new OperationCallback() {
        @Override
        public void onFailure(BCOperation operation, BCError error) {
            // Read the field once into a local so the null check and the call see the same
            // reference even if another request replaces the callback in between.
            BCBeaconCallback beaconCallback = mBeaconCallback;
            if (beaconCallback != null) {
                beaconCallback.onDidFailWithError(error);
            }
        }

        @Override
        public void onSuccess(BCOperation operation, Bundle resultData) {
            if (operation.getOperationType() == BC_OPERATION_TYPE_UPDATE_BEACON) {
                BCBeaconCallback beaconCallback = mBeaconCallback;
                if (beaconCallback != null) {
                    beaconCallback.onDidUpdateBeacon();
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_BEACON_INSIGHTS) {
                // The insights result carries no request parameters of its own, so the end date,
                // period and duration saved by getBeaconInsightsForEndDate are stamped onto it
                // here.
                BCBeaconInsights beaconInsights = resultData.getParcelable("ValteNorSDK_TEAM_INSIGHTS");
                // These stay null only until the first insights request; after that each later
                // result gets the values of the latest request.
                if (mEndDate != null) {
                    beaconInsights.setEndDate(mEndDate);
                }
                if (mPeriod != null) {
                    beaconInsights.setPeriod(mPeriod);
                }
                if (mDuration != null) {
                    beaconInsights.setDuration(mDuration);
                }

                BCBeaconCallback callback = mBeaconCallback;
                if (callback != null) {
                    callback.onDidLoadBeaconInsights(beaconInsights);
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_BEACON_VERSION) {
                // GET_BEACON_VERSION parses the version parcelable; GET_LATEST_BEACON_VERSION
                // below reads the same bundle key and differs only in which callback method it
                // calls.
                final BCBeaconVersion beaconVersion = resultData.getParcelable("EXTRA_BEACON_VERSION");
                final BCBeaconCallback beaconCallback = mBeaconCallback;
                if (beaconCallback != null) {
                    beaconCallback.onDidGetBeaconVersion(beaconVersion);
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION) {
                // getLatestBeaconSettings and getLatestBeaconVersion both use this operation type,
                // so both end up in onDidGetLatestBeaconVersion.
                final BCBeaconVersion beaconVersion = resultData.getParcelable("EXTRA_BEACON_VERSION");
                final BCBeaconCallback beaconCallback = mBeaconCallback;
                if (beaconCallback != null) {
                    beaconCallback.onDidGetLatestBeaconVersion(beaconVersion);
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION) {
                final BCBeaconCallback beaconCallback = mBeaconCallback;
                if (beaconCallback != null) {
                    beaconCallback.onDidConfirmBeaconVersion();
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID) {
                // The refreshed beacon is not stored on this object. It is handed to the cache
                // manager as a one-beacon sync result, and the callback only hears
                // onDidRefreshBeacon, not the beacon itself.
                final BCBeaconInternal beacon = resultData.getParcelable("ValteNorSDK_BEACON");

                // If the bundle holds no beacon, neither the cache nor the callback is touched, so
                // the caller gets no notification for this request.
                if (beacon != null) {

                    final BeaconCacheManager accountManager = ServiceRegistry.getInstance().getApiClient();

                    BeaconUpdateInfo syncResult = new BeaconUpdateInfo();
                    // The sync result is built by hand here with the version field set to 200, a
                    // one-element list holding the refreshed beacon, and needsUpdate set to false.
                    syncResult.setVersion(200);
                    syncResult.setBeacons(Arrays.asList(beacon));
                    syncResult.setNeedsUpdate(false);

                    accountManager.handleSyncResult(syncResult);

                    BCBeaconCallback beaconCallback = mBeaconCallback;
                    if (beaconCallback != null) {
                        beaconCallback.onDidRefreshBeacon();
                    }
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_MOVE_BEACON) {
                BCBeaconCallback beaconCallback = mBeaconCallback;
                if (beaconCallback != null) {
                    beaconCallback.onDidRefreshBeacon();
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_LATEST_BEACON) {
                // Unlike the refresh branch, the latest beacon is passed straight to the callback
                // without going through the cache manager, and it may be null.
                final BCBeaconInternal beacon = resultData.getParcelable("ValteNorSDK_BEACON");

                BCBeaconCallback beaconCallback = mBeaconCallback;
                if (beaconCallback != null) {
                    beaconCallback.onDidGetLatestBeacon(beacon);
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON) {
                // The parcelable array from the bundle is cast straight to the typed array; the
                // same pattern is used for loudnesses, target speeds and regions below.
                final BCBeaconMode[] beaconModes = (BCBeaconMode[]) resultData.getParcelableArray("ValteNorSDK_BEACON_MODES");
                BCBeaconCallback beaconCallback = mBeaconCallback;
                if (beaconCallback != null) {
                    beaconCallback.onDidGetBeaconModes(beaconModes);
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON) {
                final BCBeaconLoudness[] beaconLoudnesses = (BCBeaconLoudness[]) resultData.getParcelableArray("ValteNorSDK_BEACON_LOUDNESSES");
                BCBeaconCallback beaconCallback = mBeaconCallback;
                if (beaconCallback != null) {
                    beaconCallback.onDidGetBeaconLoudnesses(beaconLoudnesses);
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON) {
                final BCTargetSpeed[] targetSpeeds = (BCTargetSpeed[]) resultData.getParcelableArray("ValteNorSDK_TARGET_SPEEDS");
                BCBeaconCallback beaconCallback = mBeaconCallback;
                if (beaconCallback != null) {
                    beaconCallback.onDidGetTargetSpeeds(targetSpeeds);
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM) {
                final BCBeaconRegion[] beaconRegions = (BCBeaconRegion[]) resultData.getParcelableArray("ValteNorSDK_BEACON_REGIONS");
                BCBeaconCallback beaconCallback = mBeaconCallback;
                if (beaconCallback != null) {
                    beaconCallback.onDidGetBeaconRegions(beaconRegions);
                }
            } else if (operation.getOperationType() == BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE) {
                final BCFirmware firmware = resultData.getParcelable("ValteNorSDK_BEACON_FIRMWARE");
            }
        }

        // Progress reports are received but not forwarded to any callback.
        @Override
        public void onProgress(BCOperation operation, Bundle resultData) {

        }
    };

    /**
     * The parameters of the latest insights request, kept so that onSuccess can copy them onto the
     * returned insights object.
     */
    private Date mEndDate;
    private BCInsightsPeriod mPeriod;
    private Long mDuration;

    /**
     * Fields start null; callers fill them through the setters or through deserialization before
     * making requests, because every path is built from id or teamID.
     */
    public BCBeaconApi() {
    }

    /**
     * Sends raw status bytes as a query parameter. The bytes are Base64-encoded on one line
     * (NO_WRAP), then URI-encoded because Base64 output can contain '+', '/' and '='. For example,
     * bytes 0xFB 0xFF encode to "+/8=", which is sent as status=%2B%2F8%3D.
     */
    public void confirmBeaconUpdateWithStatusData(byte[] data, BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;

        String encodedData = Base64.encodeToString(data, Base64.NO_WRAP);

        String endPoint = String.format("beacons/%s/versions/confirm?status=%s", id, Uri.encode(encodedData));

        PutObjectsOperation operation = new PutObjectsOperation();
        operation.setOperationType(BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION);
        operation.setPath(endPoint);
        // The request carries an empty JSON object as its body; all the data travels in the path
        // and the query string.
        operation.setPayload(new JSONObject());

        operation.execute(mOperationCallback);
    }

    /**
     * Confirms a version by number in the path; for version 7 the path is
     * beacons/<id>/versions/7/confirm. Success arrives through the same CONFIRM_BEACON_VERSION
     * branch as confirmBeaconUpdateWithStatusData.
     */
    public void confirmBeaconVersion(Integer version, BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;

        PutObjectsOperation operation = new PutObjectsOperation();
        operation.setOperationType(BC_OPERATION_TYPE_CONFIRM_BEACON_VERSION);
        operation.setPath("beacons/" + id + "/versions/" + version + "/confirm");
        operation.setPayload(new JSONObject());

        operation.execute(mOperationCallback);
    }

    public String getBeaconID() {
        synchronized (mBeaconIDLock) {
            return id;
        }
    }

    /**
     * The end date, period and duration are saved to fields before the request runs, so that
     * onSuccess can attach them to the result. The primitive duration is boxed into the Long
     * field, so mDuration is never null after this call.
     */
    public void getBeaconInsightsForEndDate(Date endDate, BCInsightsPeriod period, long duration, BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;

        mEndDate = endDate;
        mPeriod = period;
        mDuration = duration;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setOperationType(BC_OPERATION_TYPE_GET_BEACON_INSIGHTS);
        operation.setPath("beacons/" + id + "/insights");

        String dateString = DateFormatter.format(endDate);
        // The period enum goes through BCInsights.getPeriodAsInt, and the request sends that
        // integer as text, not the enum name.
        String periodValue = String.valueOf(BCInsights.getPeriodAsInt(period));
        String durationValue = String.valueOf(duration);
        // A UTC offset is sent together with the date so the insights are computed for the
        // device's time zone.
        String utcOffset = TimeZoneOffset.getUtcOffset();

        Map<String, String> params = new HashMap<String, String>();
        params.put("endDate", dateString);
        params.put("period", periodValue);
        params.put("duration", durationValue);
        params.put("offset", utcOffset);
        operation.setParams(params);

        operation.execute(mOperationCallback);
    }

    /**
     * The params map is optional; when it is null, no query parameters are set on the operation.
     * The result arrives as an array in onDidGetBeaconLoudnesses.
     */
    public void getBeaconLoudnessesFromApi(BCBeaconCallback beaconCallback, Map<String, String> params) {
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setOperationType(BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES_FOR_BEACON);

        operation.setPath("beacons/" + id + "/beaconLoudnesses");
        if (params != null) {
            operation.setParams(params);
        }
        operation.execute(mOperationCallback);
    }

    /**
     * Same pattern as the loudness request, with a different path and operation type; the result
     * arrives in onDidGetBeaconModes.
     */
    public void getBeaconModesFromApi(BCBeaconCallback beaconCallback, Map<String, String> params) {
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setOperationType(BC_OPERATION_TYPE_GET_BEACON_MODES_FOR_BEACON);

        operation.setPath("beacons/" + id + "/beaconModes");
        if (params != null) {
            operation.setParams(params);
        }
        operation.execute(mOperationCallback);
    }

    /**
     * Unlike the other request paths, this one is built from the team ID, read through the locked
     * getter, so it lists regions for the beacon's current team, not for the beacon.
     */
    public void getBeaconRegionsInTeamFromApi(BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setOperationType(BC_OPERATION_TYPE_GET_BEACON_REGIONS_FOR_TEAM);
        operation.setPath("teams/" + getTeamID() + "/beaconRegions");
        operation.execute(mOperationCallback);
    }

    /**
     * Same pattern as the loudness and mode requests; the result arrives in onDidGetTargetSpeeds.
     */
    public void getBeaconTargetSpeedsFromApi(BCBeaconCallback beaconCallback, Map<String, String> params) {
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setOperationType(BC_OPERATION_TYPE_GET_BEACON_TARGET_SPEEDS_FOR_BEACON);

        operation.setPath("beacons/" + id + "/targetspeeds");
        if (params != null) {
            operation.setParams(params);
        }
        operation.execute(mOperationCallback);
    }

    /**
     * Fetches one version by number; the result arrives in onDidGetBeaconVersion.
     */
    public void getBeaconVersion(Integer version, BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setOperationType(BC_OPERATION_TYPE_GET_BEACON_VERSION);
        operation.setPath("beacons/" + id + "/versions/" + version);

        operation.execute(mOperationCallback);
    }

    /**
     * Starts no request and leaves mBeaconCallback unchanged; it only hands the versions endpoint
     * for the current id to a Paginator.
     */
    public Paginator getBeaconVersionPaginator() {
        final String endPoint = "beacons/" + id + "/versions";

        return new Paginator(endPoint);
    }

    /**
     * Returns the stored array itself, so any change a caller makes to its elements is seen by
     * this object.
     */
    public BCCategory[] getCategories() {
        synchronized (mCategoriesLock) {
            return categories;
        }
    }

    public BCCustomValue[] getCustomValues() {
        synchronized (mCustomValuesLock) {
            return customValues;
        }
    }

    /**
     * Asks the beacon endpoint for the latest version through the query version=latest. The result
     * is passed to onDidGetLatestBeacon without updating this object's fields.
     */
    public void getLatestBeacon(BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setOperationType(BC_OPERATION_TYPE_LATEST_BEACON);

        operation.setPath("beacons/" + id);

        Map<String, String> eventTypes = new HashMap<String, String>();
        eventTypes.put("version", "latest");

        operation.setParams(eventTypes);

        operation.execute(mOperationCallback);
    }

    /**
     * Shares its operation type with getLatestBeaconVersion, so the caller cannot tell the two
     * results apart by callback method.
     */
    public void getLatestBeaconSettings(BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setOperationType(BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION);

        operation.setPath("beacons/" + id + "/versions/latest/settings");

        operation.execute(mOperationCallback);
    }

    public void getLatestBeaconVersion(BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setOperationType(BC_OPERATION_TYPE_GET_LATEST_BEACON_VERSION);

        operation.setPath("beacons/" + id + "/versions/latest");

        operation.execute(mOperationCallback);
    }


    public BCSite getSite() {
        synchronized (mSiteLock) {
            return site;
        }
    }

    public String getSiteID() {
        synchronized (mSiteIDLock) {
            return siteID;
        }
    }

    public String getSiteName() {
        synchronized (mSiteNameLock) {
            return siteName;
        }
    }

    public String getTeamID() {
        synchronized (TeamIDLock) {
            return teamID;
        }
    }

    /**
     * Builds the transfer body as a map: the target team and site IDs, a one-element list holding
     * this beacon's ID, and keepCategories as 1 or 0. The map is serialized with Gson and
     * re-parsed into a JSONObject. team and site are dereferenced, so both must be non-null. If
     * the JSON cannot be parsed, the error is only logged and no callback method is called.
     */
    public void moveBeaconToTeam(BCTeam team, BCSite site, boolean keepCategories, BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;

        Map<String, Object> map = new HashMap();

        map.put("teamID", team.getTeamID());
        map.put("siteID", site.getSiteID());
        map.put("beaconIDs", Arrays.asList(getBeaconID()));
        // The flag is sent as an integer (1 or 0), not as a JSON boolean.
        map.put("keepCategories", keepCategories ? 1 : 0);

        try {
            String json = GsonProvider.getGson().toJson(map);

            LogHelper.Logger.trace(TAG, "moveBeaconToTeam map: %s", json);

            JSONObject body = new JSONObject(json);

            PostObjectsOperation operation = new PostObjectsOperation();
            operation.setOperationType(BC_OPERATION_TYPE_MOVE_BEACON);

            operation.setPath("beacontransfer");

            operation.setBody(body);

            operation.execute(mOperationCallback, null);
        } catch (JSONException jsonException) {
            LogHelper.Logger.error(TAG, jsonException.toString());
        }
    }

    /**
     * Refetches this beacon by ID; on success the dispatcher writes it into the cache, not into
     * this object's fields.
     */
    public void refreshBeacon(BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;

        GetObjectsOperation operation = new GetObjectsOperation();
        operation.setOperationType(BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        operation.setPath("beacons/" + id);

        operation.execute(mOperationCallback);
    }

    /**
     * Setting the ID changes the paths used by every later request, because paths read id each
     * time they are built.
     */
    public void setBeaconID(String newBeaconID) {
        synchronized (mBeaconIDLock) {
            id = newBeaconID;
        }
    }

    public void setCategories(BCCategory[] newCategories) {
        synchronized (mCategoriesLock) {
            categories = newCategories;
        }
    }


    public void setCustomValues(BCCustomValue[] newCustomValues) {
        synchronized (mCustomValuesLock) {
            customValues = newCustomValues;
        }
    }


    public void setSite(BCSite site) {
        synchronized (mSiteLock) {
            this.site = site;
        }
    }

    public void setSiteID(String siteID) {
        synchronized (mSiteIDLock) {
            this.siteID = siteID;
        }
    }

    public void setSiteName(String siteName) {
        synchronized (mSiteNameLock) {
            this.siteName = siteName;
        }
    }

    public void setTeamID(String teamID) {
        synchronized (TeamIDLock) {
            this.teamID = teamID;
        }
    }

    /**
     * Prepares a team switch. It looks up the current team among the logged-in person's cached
     * teams, and the current site only when siteID is non-empty and that team was found. It keeps
     * the current categories for rollback. When mapping is off or the beacon has no categories, it
     * switches at once and keeps the categories argument null, which clears the beacon's
     * categories.
     */
    public void switchToTeam(final BCTeam team, final BCSiteInternal site, boolean mapCategories, final BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;

        BCTeam previousTeam = ServiceRegistry.getInstance().getAccountManager().getLoggedInPerson().getCachedTeamWithTeamID(teamID);
        BCSiteInternal previousSite = siteID != null && siteID.length() > 0 && previousTeam != null ? previousTeam.getCachedSiteWithSiteID(siteID) : null;
        BCCategory[] beaconCategories = categories;

        if (!mapCategories || categories == null || categories.length <= 0) {
            switchToTeam(team, site, null, previousTeam, previousSite, beaconCategories, beaconCallback);

            return;
        }

        // Loads the target team's categories first, so each beacon category can be matched against
        // them before any new ones are created.
        team.getCategories(true, new TeamCallbackAdapter() {
            @Override
            public void onDidFailWithError(BCError error) {
                // A failed category load goes to the stored callback and stops the switch; no
                // beacon fields have been changed at this point.
                mBeaconCallback.onDidFailWithError(error);
            }

            @Override
            public void onDidLoadCategories(List<BCCategory> categories) {
                // usableCategories collects the target-team categories the beacon will end up
                // with; categoriesToCreate holds copies of categories that have no match in the
                // target team.
                List<BCCategory> usableCategories = new ArrayList<BCCategory>();
                List<BCCategory> categoriesToCreate = new ArrayList<BCCategory>();

                // Categories are read again from the field here because the load is asynchronous;
                // the parameter named categories in this method is the target team's list, not the
                // beacon's.
                BCCategory[] beaconCategories = BCBeaconApi.this.categories;

                for (BCCategory category : beaconCategories) {
                    // ValteNor-type categories are kept as they are. Other types must match a
                    // target-team category by type and case-insensitive name, and the first match
                    // wins.
                    if (category.getCategoryType() != BC_CATEGORY_TYPE_VALTENOR) {
                        // Search for matching category
                        BCCategory matchingCategory = null;
                        for (BCCategory loadedCategory : categories) {
                            if (loadedCategory.getCategoryType() == category.getCategoryType()
                                    && loadedCategory.getName().equalsIgnoreCase(category.getName())) {
                                matchingCategory = loadedCategory;

                                break;
                            }
                        }

                        if (matchingCategory != null) {
                            usableCategories.add(matchingCategory);
                        } else {
                            // create new categories as needed
                            BCCategory newCategory = new BCCategory();

                            // The new category copies only the type ID and name and is assigned to
                            // the target team; the server-side creation below supplies the rest.
                            newCategory.setCategoryTypeID(category.getCategoryTypeID());
                            newCategory.setName(category.getName());
                            newCategory.setTeamID(team.getTeamID());

                            categoriesToCreate.add(newCategory);
                        }
                    } else {
                        usableCategories.add(category);
                    }
                }

                // When every category matched or was kept as it is, the switch goes ahead without
                // a create request.
                if (categoriesToCreate.size() <= 0) {
                    // no new categories, skip to switching to team
                    switchToTeam(team, site, usableCategories.toArray(new BCCategory[usableCategories.size()]), previousTeam, previousSite, beaconCategories, beaconCallback);

                    return;
                }

                // Created categories are appended after the matched and kept ones. For example,
                // beacon categories [K kept, "Lobby", "Exit"] against a target team that has
                // "lobby" of the same type give [K, lobby] plus a created "Exit", in that order.
                team.createCategories(categoriesToCreate, new TeamCallbackAdapter() {
                    @Override
                    public void onDidCreateCategories(List<BCCategory> categories) {
                        usableCategories.addAll(categories);

                        BCCategory[] newCategories = usableCategories.toArray(new BCCategory[usableCategories.size()]);

                        // The rollback categories passed here are read from the field at the time
                        // the create request finishes.
                        switchToTeam(team, site, newCategories, previousTeam, previousSite, BCBeaconApi.this.categories, beaconCallback);
                    }

                    @Override
                    public void onDidFailWithError(BCError error) {
                        // A failed create goes to the caller's callback, and no beacon fields have
                        // been changed yet.
                        beaconCallback.onDidFailWithError(error);
                    }
                });
            }
        });
    }

    /**
     * Serializes the given object with Gson as BCBeaconInternal and PUTs it to this beacon's path.
     * The path uses this object's id, not beaconApi's. A JSON parse failure is only logged, and no
     * callback method is called.
     */
    public void updateBeacon(BCBeaconApi beaconApi, BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;

        String endPoint = "beacons/" + id;

        String json = GsonProvider.getGson().toJson(beaconApi, BCBeaconInternal.class);

        try {
            PutObjectsOperation operation = new PutObjectsOperation();
            operation.setOperationType(BC_OPERATION_TYPE_UPDATE_BEACON);
            operation.setPath(endPoint);
            JSONObject jsonObject = new JSONObject(json);
            operation.setPayload(jsonObject);

            operation.execute(mOperationCallback);
        } catch (JSONException e) {
            LogHelper.Logger.error(TAG, e.toString());
        }
    }

    /**
     * Applies the new team, site and categories to the fields before saving, then saves the
     * beacon. If the save fails, the fields are restored from the previous team, site and
     * categories. If it succeeds, the cached beacon counts are adjusted, for example previous team
     * 5 becomes 4 and new team 2 becomes 3, and likewise for the sites.
     */
    public void switchToTeam(BCTeam team, BCSiteInternal site, final BCCategory[] categories, final BCTeam previousTeam, final BCSiteInternal previousSite, final BCCategory[] previousCategories, final BCBeaconCallback beaconCallback) {
        mBeaconCallback = beaconCallback;

        // Update IDs; beacon counts are updated once the beacon is saved
        teamID = team != null ? team.getTeamID() : null;
        siteID = site != null ? site.getSiteID() : null;
        siteName = site != null ? site.getName() : null;
        this.categories = categories;

        // updateBeacon stores this adapter as mBeaconCallback, so the caller's beaconCallback
        // hears about the save only through the adapter's forwarding below.
        updateBeacon(this, new BeaconCallbackAdapter() {
            @Override
            public void onDidFailWithError(BCError error) {
                // The rollback leaves siteName null when there was no previous site, even if one
                // was set before the switch.
                teamID = previousTeam != null ? previousTeam.getTeamID() : null;
                siteID = previousSite != null ? previousSite.getSiteID() : null;
                siteName = previousSite != null ? previousSite.getName() : null;
                BCBeaconApi.this.categories = previousCategories;

                beaconCallback.onDidFailWithError(error);
            }

            @Override
            public void onDidUpdateBeacon() {
                // Update beacon count
                if (previousTeam != null) {
                    // The previous site's count is decremented only when the previous team is also
                    // known, because previousSite was only looked up through that team.
                    previousTeam.setBeaconCount(previousTeam.getBeaconCount() - 1);
                    if (previousSite != null) {
                        previousSite.setBeaconCount(previousSite.getBeaconCount() - 1);
                    }
                }
                // A null team leaves all counts unchanged, including the site count even when a
                // site was given.
                if (team != null) {
                    team.setBeaconCount(team.getBeaconCount() + 1);
                    if (site != null) {
                        site.setBeaconCount(site.getBeaconCount() + 1);
                    }
                }

                beaconCallback.onDidUpdateBeacon();
            }
        });
    }

    /**
     * A callback that does nothing, so anonymous subclasses such as the one in switchToTeam
     * override only the events they handle; any event they do not override is dropped.
     */
    private class BeaconCallbackAdapter implements BCBeaconCallback {
        @Override
        public void onDidConfirmBeaconVersion() {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }

        @Override
        public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] loudnesses) {
        }

        @Override
        public void onDidGetBeaconModes(BCBeaconMode[] modes) {
        }

        @Override
        public void onDidGetBeaconRegions(BCBeaconRegion[] regions) {
        }

        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion) {
        }

        @Override
        public void onDidGetLatestBeacon(BCBeacon beacon) {
        }

        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersion) {
        }

        @Override
        public void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds) {
        }

        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights) {
        }

        @Override
        public void onDidRefreshBeacon() {
        }

        @Override
        public void onDidUpdateBeacon() {
        }
    }

    /**
     * A team callback that does nothing, used by switchToTeam so that the category load and create
     * steps override only onDidLoadCategories, onDidCreateCategories and onDidFailWithError.
     */
    private class TeamCallbackAdapter implements BCTeamCallback {
        @Override
        public void onDidCreateApp(BCApp app) {
        }

        @Override
        public void onDidCreateCategories(List<BCCategory> categories) {
        }

        @Override
        public void onDidCreateCategory(BCCategory category) {
        }

        @Override
        public void onDidCreateSite(BCSite site) {
        }

        @Override
        public void onDidDeleteApp() {
        }

        @Override
        public void onDidDeleteCategory() {
        }

        @Override
        public void onDidDeleteSite() {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }

        @Override
        public void onDidLoadAlerts(List<BCAlert> alerts) {
        }

        @Override
        public void onDidLoadApps(List<BCApp> apps) {
        }

        @Override
        public void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions) {
        }

        @Override
        public void onDidLoadBeacons(List<BCBeacon> beacons) {
        }

        @Override
        public void onDidLoadCategories(List<BCCategory> categories) {
        }

        @Override
        public void onDidLoadSites(List<BCSite> sites) {
        }

        @Override
        public void onDidLoadTeamInsights(BCTeamInsights teamInsights) {
        }

        @Override
        public void onDidLoadTeamInvites(List<BCTeamInvite> teamInvites) {
        }

        @Override
        public void onDidLoadTeammates(List<BCPerson> teammates) {
        }

        @Override
        public void onDidSendTeamInvite(BCTeamInvite teamInvitation) {
        }

        @Override
        public void onDidUpdateTeam() {
        }
    }
}
