/*
 * Holds the SDK's app id, client credentials and a string map of named options, turns options into
 * typed settings with fallbacks, and pushes credentials into the location syncer's request
 * headers. Options start from constructor defaults and can be overlaid in memory with mergeOptions
 * or applied with updateOptions, which also persists them to the package-named SharedPreferences,
 * reapplies visit tracking and notifies weakly held listeners. configureSdk installs credentials,
 * obtains a set of registry services, registers event callbacks and starts the beacon store, and
 * only then marks the SDK configured; setClientCredentials pushes headers only after that point.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

class SdkConfigurator {

    private static String logTag = "BCConfigurator";
    private static String syncedAtKey =  "PREF_REMOTE_CONFIG_SYNCED_AT";
    private static String lastAttemptAtKey =  "PREF_REMOTE_CONFIG_LAST_ATTEMPT_AT";
    /**
     * Only these keys are written by saveOptions and read back by loadSavedOptions; any other key
     * in the options map stays in memory only.
     */
    private static String[] optionKeys = {
            "BC_OPTION_USE_STAGE_API",
            "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED",
            "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP",
            "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP",
            "BC_OPTION_CROWD_SOURCE_BEACON_UPDATES",
            "BC_OPTION_USE_LOCAL_STORAGE",
            "BC_OPTION_CACHE_ALL_BEACONS_FOR_APP",
            "BC_OPTION_DISCOVER_BEACONS_NEARBY",
            "BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS",
            "BC_OPTION_USE_RSSI_SMOOTHING",
            "BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES",
            "BC_OPTION_API_BASE_URL",
            "BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION",
            "BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS",
            "BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS",
            "BC_OPTION_USE_API",
            "BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY",
            "BC_OPTION_ENCRYPTED_TOKEN",
            "BC_OPTION_SCAN_TIME",
            "BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY",
            "BC_OPTION_SCANNER_FALLBACK",
            "BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS"
    };

    interface ConfigListener {
        void onConfigChanged();
    }

    /**
     * Listeners are held weakly, so one that nothing else references drops out after garbage
     * collection without a remove call; the Boolean value carries no meaning.
     */
    private WeakHashMap<ConfigListener, Boolean> listeners = new WeakHashMap<ConfigListener, Boolean>();

    // each of these is accessed while holding a lock on its own current value
    private Boolean configured = false;
    private String appId = "";
    private String clientId = "";
    private String clientSecret = "";

    /**
     * A concurrent map, so getters can read while updateOptions or mergeOptions write from other
     * threads; it rejects null keys and values with NullPointerException.
     */
    private Map<String, String> options = new ConcurrentHashMap<String,String>();

    /**
     * Keys not seeded here, such as scan time or the cache refresh interval, fall back to the
     * defaults coded in their getters.
     */
    public SdkConfigurator() {
        options.put("BC_OPTION_USE_STAGE_API",                                                   "false");
        options.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED",                                   "true");
        options.put("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP",                             "true");
        options.put("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP",                        "true");
        options.put("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES",                                     "true");
        options.put("BC_OPTION_USE_LOCAL_STORAGE",                                               "true");
        options.put("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP",                                       "false");
        options.put("BC_OPTION_DISCOVER_BEACONS_NEARBY",                                         "true");
        options.put("BC_OPTION_USE_API",                                                         "true");
        options.put("BC_OPTION_USE_RSSI_SMOOTHING",                                              "true");
        options.put("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION",                                  "false");
        options.put("BC_OPTION_API_BASE_URL",                                                    "");
        options.put("BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY",                                      "true");
        // 3 days is 259,200,000 ms and 3 hours is 10,800,000 ms; both fit in int arithmetic before
        // conversion to text.
        options.put("BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS",   String.valueOf(3 * 24 * 60 * 60 * 1000));
        options.put("BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS",      String.valueOf(3 * 60 * 60 * 1000));
    }

    /**
     * Does nothing when the app id is blank; with both client id and secret set it installs full
     * credentials, otherwise the app id alone is sent as the API key.
     */
    private void saveCredentials() {
        RequestHeaders requestHeaders = ServiceRegistry.getInstance().getLocationSyncer();

        if (!StringUtils.isBlank(getAppId())) {
            if (!StringUtils.isBlank(getClientId()) && !StringUtils.isBlank(getClientSecret())) {
                requestHeaders.setCredentials(getAppId(), getClientId(), getClientSecret());
            } else {
                requestHeaders.setApiKey(getAppId());
            }
        }
    }

    /**
     * Reads the current visit tracking flag, so it is called again after each updateOptions to
     * keep the beacon store in step with the options.
     */
    private void applyVisitTracking() {
        ServiceRegistry.getInstance().getBeaconStore().setStarted(isBeaconVisitTrackingEnabled());
    }

    private void registerCallbacks() {
        BCEventManager.getInstance().registerValteNorSDKServiceCallback();
        BCEventManager.getInstance().registerValteNorSDKCallback();
        ServiceRegistry.getInstance().getBeaconStore().start();
        ServiceRegistry.getInstance().getScanManager().register();
        ServiceRegistry.getInstance().getBeaconRegionManager().initialize();
    }

    /**
     * Runs each listener while holding the listeners lock, so a slow listener delays addListener
     * calls from other threads.
     */
    private void notifyListeners() {
        synchronized (listeners) {
            for (ConfigListener listener : listeners.keySet()) {
                if (listener != null) {
                    listener.onConfigChanged();
                }
            }
        }
    }

    // region options and accessors

    @SuppressWarnings("unused")
    public String getAppId() {
        synchronized (appId) {
            return appId;
        }
    }

    public String getClientId() {
        synchronized (clientId) {
            return clientId;
        }
    }

    public String getClientSecret() {
        synchronized (clientSecret) {
            return clientSecret;
        }
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so a missing key or any
     * other text such as "yes" or "1" gives false; the boolean getters below follow the same rule.
     */
    public boolean isUseStageApi() {
        try {
            if (options.containsKey("BC_OPTION_USE_STAGE_API")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_USE_STAGE_API"));
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isBeaconVisitTrackingEnabled() {
        try {
            if (options.containsKey("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED"));
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isMonitorValteNorRegionOnStartup() {
        try {
            if (options.containsKey("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP"));
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isMonitorAllAvailableRegionsOnStartup() {
        try {
            if (options.containsKey("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP"));
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isCrowdSourceBeaconUpdates() {
        try {
            if (options.containsKey("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES"));
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isUseLocalStorage() {
        try {
            if (options.containsKey("BC_OPTION_USE_LOCAL_STORAGE")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_USE_LOCAL_STORAGE"));
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isCacheAllBeaconsForApp() {
        try {
            if (options.containsKey("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_CACHE_ALL_BEACONS_FOR_APP"));
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isDiscoverBeaconsNearby() {
        try {
            if (options.containsKey("BC_OPTION_DISCOVER_BEACONS_NEARBY")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_DISCOVER_BEACONS_NEARBY"));
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean isUseRssiSmoothing() {
        try {
            if (options.containsKey("BC_OPTION_USE_RSSI_SMOOTHING")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_USE_RSSI_SMOOTHING"));
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Unlike most flags, a missing key here yields true, matching the constructor default.
     */
    public boolean isEnergySaverScanStrategy() {
        try {
            if (options.containsKey("BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY"));
            }
        } catch (Exception e) {
        }
        return true;
    }

    public boolean isCacheSitesNearbyByLocation() {
        try {
            if (options.containsKey("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION"));
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Not seeded in the constructor, so it stays false until an option supplies it.
     */
    public boolean isEncryptedToken() {
        try {
            if(options.containsKey("BC_OPTION_ENCRYPTED_TOKEN")){
                return Boolean.parseBoolean(options.get("BC_OPTION_ENCRYPTED_TOKEN"));
            }
        }catch (Exception e){}
        return false;
    }

    public boolean isScannerFallback() {
        try {
            if (options.containsKey("BC_OPTION_SCANNER_FALLBACK")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_SCANNER_FALLBACK"));
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Also yields true when the key is absent; no default is seeded in the constructor, so this
     * fallback applies until an option is set.
     */
    public boolean isUpdateAppStateWhenSyncResultReturns() {
        try {
            if (options.containsKey("BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS")) {
                return Boolean.parseBoolean(options.get("BC_OPTION_UPDATE_APP_STATE_WHEN_SYNC_RESULT_RETURNS"));
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Missing or unparseable values give 600,000 ms (10 minutes); parsed values below 30,000 are
     * raised to 30,000, so "5000" returns 30000 and "60000" returns 60000.
     */
    public long getCacheRefreshIntervalMillis() {
        if (!options.containsKey("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS")) {
            return 10 * 60 * 1000;
        }
        try {
            long value = Long.parseLong(options.get("BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS"));
            if (value >= 30 * 1000) {
                return value;
            }
        } catch (NumberFormatException e) {
            LogHelper.Logger.error(logTag, e.toString());
            return 10 * 60 * 1000;
        }
        return 30 * 1000;
    }

    @SuppressWarnings("unused")
    public long getRemoteConfigRefreshIntervalMillis() {
        if (!options.containsKey("BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS")) {
            return 3 * 60 * 60 * 1000;
        }
        try {
            long value = Long.parseLong(options.get("BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS"));
            if (value > 0) {
                return value;
            }
        } catch (NumberFormatException e) {
            LogHelper.Logger.trace(logTag, e.toString());
            return 3 * 60 * 60 * 1000;
        }
        return 3 * 60 * 60 * 1000;
    }

    /**
     * Returns null only when the key is absent; the constructor seeds it with an empty string.
     */
    public String getApiBaseUrlOption() {
        return options.containsKey("BC_OPTION_API_BASE_URL")
                ? options.get("BC_OPTION_API_BASE_URL")
                : null;
    }

    /**
     * The stage flag wins over any configured base URL; otherwise a blank or missing base URL
     * option, including the empty constructor default, falls back to the fixed production URL.
     */
    public String getApiBaseUrl() {
        if (isUseStageApi()) {
            return "https://stage.api.valtenor.com";
        }

        String base = getApiBaseUrlOption();
        if (StringUtils.isBlank(base)) {
            return "https://api.valtenor.com";
        }
        return base;
    }

    /**
     * Missing or unparseable values give 5 minutes; parsed values below 1, such as "0" or "-3",
     * are raised to 1. The text is parsed as an int, so a number beyond int range counts as
     * unparseable.
     */
    public long getDeepSleepWakeupIntervalMinutes() {
        if (!options.containsKey("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES")) {
            return 5;
        }
        try {
            int value = Integer.parseInt(options.get("BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES"));
            if (value >= 1) {
                return value;
            }
        } catch (NumberFormatException e) {
            LogHelper.Logger.error(logTag, e.toString());
            return 5;
        }
        return 1;
    }

    /**
     * No try block is used because parseBoolean does not throw; a missing key yields false, though
     * the constructor seeds "true".
     */
    public boolean isUseApi() {
        if (!options.containsKey("BC_OPTION_USE_API")) {
            return false;
        }
        return Boolean.parseBoolean(options.get("BC_OPTION_USE_API"));
    }

    /**
     * Returns the boxed flag, which becomes true only at the end of configureSdk.
     */
    public Boolean isConfigured() {
        synchronized (configured) {
            return configured;
        }
    }

    // endregion


    // region options methods

    public void configureSdk() {
        LogHelper.Logger.trace(logTag, "configureValteNorSDK");

        // Credentials are set before any of the services below are obtained from the registry.
        saveCredentials();

        // The returned instances are discarded; only the side effects of these registry calls
        // matter here, in this order.
        ServiceRegistry.getInstance().getLocationClient();
        ServiceRegistry.getInstance().getSiteCache();
        ServiceRegistry.getInstance().getApiClient();
        ServiceRegistry.getInstance().getBeaconCache();
        ServiceRegistry.getInstance().getSessionManager();
        ServiceRegistry.getInstance().getLocationStore();

        applyVisitTracking();
        registerCallbacks();

        // Set last, so setClientCredentials pushes new credentials to the headers only once every
        // step above has run.
        setConfigured(true);
    }

    /**
     * Returns null when the service has no context; otherwise a new map of the non-blank stored
     * values for the keys in optionKeys, which this method does not apply to the live options.
     */
    public Map<String, String> loadSavedOptions() {
        Context context = ValteNorSDKService.getServiceContext();
        if (context == null) {
            return null;
        }

        // Same preferences file as saveOptions, named after the app package.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String value;

        // This local map shadows the options field, so the live options are untouched here.
        Map<String, String> options = new HashMap<String, String>();
        for (String key : optionKeys) {
            value = sharedPreferences.getString(key, "");
            if (!StringUtils.isBlank(value)) {
                options.put(key, value);
                LogHelper.Logger.trace(logTag, "restoring %s: %s", key, value);
            }
        }

        return options;
    }

    private void setClientId(String clientId) {
        synchronized (this.clientId) {
            this.clientId = clientId;
        }
    }

    private void setClientSecret(String clientSecret) {
        synchronized (this.clientSecret) {
            this.clientSecret = clientSecret;
        }
    }

    /**
     * Missing, unparseable, zero or negative values return the caller's defaultValue, and a parse
     * failure is logged as an error; getTimeBetweenScansHighFrequency follows the same rules.
     */
    public long getScanTime(long defaultValue) {
        if (options.containsKey("BC_OPTION_SCAN_TIME")) {
            try {
                long value = Long.parseLong(options.get("BC_OPTION_SCAN_TIME"));
                if (value > 0) {
                    return value;
                }
            } catch (NumberFormatException e) {
                LogHelper.Logger.error(logTag, e.toString());
            }
        }

        return defaultValue;
    }

    private void setConfigured(boolean configured) {
        synchronized (this.configured) {
            this.configured = configured;
        }
    }

    public long getTimeBetweenScansHighFrequency(long defaultValue) {
        if (options.containsKey("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY")) {
            try {
                long value = Long.parseLong(options.get("BC_OPTION_TIME_BETWEEN_SCANS_HIGH_FREQUENCY"));
                if (value > 0) {
                    return value;
                }
            } catch (NumberFormatException e) {
                LogHelper.Logger.error(logTag, e.toString());
            }
        }
        return defaultValue;
    }

    /**
     * Overwrites entries in memory only: unlike updateOptions it neither persists, reapplies visit
     * tracking nor notifies listeners. A null value in the argument makes the concurrent map throw
     * NullPointerException.
     */
    public void mergeOptions(Map<String, String> configOptions) {
        if (configOptions == null || configOptions.size() == 0) {
            return;
        }

        // Incoming entries replace current values for the same key; keys absent from configOptions
        // keep their current values.
        for (String key: configOptions.keySet()) {
            options.put(key, configOptions.get(key));
        }
    }

    /**
     * The merged options are saved first, then visit tracking is reapplied from the new flag, and
     * listeners are told last, so they read the updated values. With no service context the save
     * is skipped but the other steps still run.
     */
    public void updateOptions(Map<String, String> o) {
        if (o == null || o.size() == 0) {
            return;
        }

        options.putAll(o);

        saveOptions(ValteNorSDKService.getServiceContext());
        applyVisitTracking();
        notifyListeners();
    }

    /**
     * Pushes headers immediately, even before configureSdk, and sends the new id as the API key
     * unless both client id and secret are non-blank. A blank new id is still pushed here, unlike
     * in saveCredentials.
     */
    public void setAppId(String newAppId) {
        synchronized (appId) {appId = newAppId;}

        RequestHeaders requestHeaders = ServiceRegistry.getInstance().getLocationSyncer();
        if (!StringUtils.isBlank(getClientId()) && !StringUtils.isBlank(getClientSecret())) {
            requestHeaders.setCredentials(newAppId, getClientId(), getClientSecret());
        } else {
            requestHeaders.setApiKey(newAppId);
        }
    }

    /**
     * Always stores the pair, but updates the headers only when an app id exists and configureSdk
     * has completed; before that, saveCredentials installs them during configuration.
     */
    public void setClientCredentials(String clientId, String clientSecret) {

        setClientId(clientId);
        setClientSecret(clientSecret);

        if(!StringUtils.isBlank(getAppId()) && isConfigured()) {
            ServiceRegistry.getInstance().getLocationSyncer().setCredentials(getAppId(), getClientId(), getClientSecret());
        }
    }

    /**
     * Returns without calling the callback at all when no app id is set. The wrapper tolerates a
     * null callback and, for a verified app with cache-all-beacons enabled, asks the API client to
     * refresh its cache before forwarding the result.
     */
    public void verifyAppWithToken(String notificationToken, final BCAccountManagerCallback callback) {

        if (StringUtils.isBlank(getAppId())) {
            return;
        }

        LogHelper.Logger.trace(logTag, "verifyAppWithToken with callback");

        ServiceRegistry.getInstance().getAccountManager().verifyAppWithToken(notificationToken, new BCAccountManagerCallback() {
            @Override
            public void onDidVerifyApp(BCApp v) {
                if (isCacheAllBeaconsForApp()) {
                    ServiceRegistry.getInstance().getApiClient().refreshCacheIfNeeded();
                }

                if (callback != null) {
                    callback.onDidVerifyApp(v);
                }
            }

            @Override
            public void onDidFailWithError(BCError error) {
                if (callback != null) {
                    callback.onDidFailWithError(error);
                }
            }

            @Override
            public void onDidLogInPerson(BCPerson bcPerson) {
                if (callback != null) {
                    callback.onDidLogInPerson(bcPerson);
                }
            }

            @Override
            public void onDidLogOff() {
                if (callback != null) {
                    callback.onDidLogOff();
                }
            }
        });
    }

    /**
     * Writes only keys from optionKeys whose values are non-blank, so clearing an option to blank
     * leaves the previously stored value in preferences. commit writes synchronously on the
     * calling thread.
     */
    public void saveOptions(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (String key : optionKeys) {
            if (options.containsKey(key) && !StringUtils.isBlank(options.get(key))) {
                editor.putString(key, options.get(key));
                LogHelper.Logger.trace(logTag, "saving %s:%s", key, options.get(key));
            }
        }

        editor.commit();
    }

    // endregion

    // region observers

    public void addListener(ConfigListener listener) {
        // Null listeners are ignored; adding the same listener twice keeps one entry, since
        // listeners are map keys.
        if (listener == null) {
            return;
        }

        synchronized (listeners) {
            listeners.put(listener, true);
        }
    }

    // endregion

}
