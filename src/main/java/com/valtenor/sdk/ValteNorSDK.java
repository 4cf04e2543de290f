/*
 * Gives host apps a static entry point to the SDK: it starts and stops the background service,
 * stores the app token and client credentials in the settings store taken from ServiceRegistry,
 * forwards lifecycle and BLE scan events to the service, and reports status. The start methods
 * record the caller's context in a weak reference. stopPurring and getApplicationContext read that
 * reference, and stopPurring falls back to the service's own context once it has been collected.
 * getStatus folds the token verification state, the service's running flags and the network,
 * location and Bluetooth checks into one BCStatus value.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ValteNorSDK {

    /**
     * These constants will be used to create Intent Extra to be packed within your Broadcast
     * Receiver.
     */

    public static final String EXTRA_ERROR = "ValteNorSDK_ERROR";
    public static final String EXTRA_STATUS = "ValteNorSDK_STATUS";
    public static final String EXTRA_APP_INSIGHTS = "ValteNorSDK_APP_INSIGHTS";
    public static final String EXTRA_CATEGORY_INSIGHTS = "ValteNorSDK_CATEGORY_INSIGHTS";
    public static final String EXTRA_SITE_INSIGHTS = "ValteNorSDK_SITE_INSIGHTS";
    public static final String EXTRA_SITES = "ValteNorSDK_SITES";
    public static final String EXTRA_SITE = "ValteNorSDK_SITE";
    public static final String EXTRA_CATEGORIES = "ValteNorSDK_CATEGORIES";
    public static final String EXTRA_CATEGORY = "ValteNorSDK_CATEGORY";
    public static final String EXTRA_MICRO_LOCATION = "ValteNorSDK_MICRO_LOCATION";
    public static final String EXTRA_MICRO_LOCATIONS = "ValteNorSDK_MICRO_LOCATIONS";
    public static final String EXTRA_APPS = "ValteNorSDK_APPS";
    public static final String EXTRA_APP = "ValteNorSDK_APP";
    public static final String EXTRA_BEACONS = "ValteNorSDK_BEACONS";
    public static final String EXTRA_BEACON = "ValteNorSDK_BEACON";
    public static final String EXTRA_BEACON_FIRMWARE = "ValteNorSDK_BEACON_FIRMWARE";
    public static final String EXTRA_BEACON_VERSION = "EXTRA_BEACON_VERSION";
    public static final String EXTRA_BEACON_INSIGHTS = "ValteNorSDK_BEACON_INSIGHTS";
    public static final String EXTRA_BEACON_REGION = "ValteNorSDK_BEACON_REGION";
    public static final String EXTRA_BEACON_REGIONS = "ValteNorSDK_BEACON_REGIONS";
    public static final String EXTRA_BEACON_VISIT = "ValteNorSDK_BEACON_VISIT";
    public static final String EXTRA_BEACON_VISITS = "ValteNorSDK_BEACON_VISITS";
    public static final String EXTRA_SITE_ID = "ValteNorSDK_SITE_ID";
    public static final String EXTRA_FIRMWARE_HEADER_LEN = "ValteNorSDK_EXTRA_FIRMWARE_HEADER_LEN";
    public static final String EXTRA_FIRMWARE_HEX_BYTES_ARRAY = "ValteNorSDK_EXTRA_FIRMWARE_HEX_BYTES_ARRAY";
    public static final String EXTRA_JSON_DATA = "ValteNorSDK_JSON_DATA";
    public static final String EXTRA_BEACON_MILK_BYTES_ARRAY = "ValteNorSDK_EXTRA_BEACON_MILK_BYTES_ARRAY";
    public static final String EXTRA_BEACON_SETTINGS_BYTES_ARRAY = "ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY";
    public static final String EXTRA_MARKERS = "ValteNorSDK_MARKERS";
    public static final String EXTRA_EVENT = "ValteNorSDK_EVENT";
    public static final String EXTRA_EVENTS = "ValteNorSDK_EVENTS";
    public static final String EXTRA_PERSON = "ValteNorSDK_PERSON";
    public static final String EXTRA_TEAM = "ValteNorSDK_TEAM";
    public static final String EXTRA_TEAMMATES = "ValteNorSDK_TEAMMATES";
    public static final String EXTRA_TEAMS = "ValteNorSDK_TEAMS";
    public static final String EXTRA_TEAM_INSIGHTS = "ValteNorSDK_TEAM_INSIGHTS";
    public static final String EXTRA_TEAM_INVITES = "ValteNorSDK_TEAM_INVITES";
    public static final String EXTRA_TEAM_INVITE = "ValteNorSDK_TEAM_INVITE";
    public static final String EXTRA_UUID = "ValteNorSDK_UUID";
    public static final String EXTRA_RSSI = "ValteNorSDK_RSSI";
    public static final String EXTRA_OPERATION_TYPE = "ValteNorSDK_OPERATION_TYPE";
    public static final String EXTRA_START_PURRING = "ValteNorSDK_START_PURRING";
    public static final String EXTRA_APP_TOKEN = "ValteNorSDK_APP_TOKEN";
    public static final String EXTRA_BEACON_LOUDNESSES = "ValteNorSDK_BEACON_LOUDNESSES";
    public static final String EXTRA_BEACON_MODES = "ValteNorSDK_BEACON_MODES";
    public static final String EXTRA_PLATFORM_TYPES = "ValteNorSDK_PLATFORM_TYPES";
    public static final String EXTRA_SCAN_RECORD = "ValteNorSDK_SCAN_RECORD";
    public static final String EXTRA_SITE_ACCESS_TYPES = "ValteNorSDK_SITE_ACCESS_TYPES";
    public static final String EXTRA_TARGET_SPEEDS = "ValteNorSDK_TARGET_SPEEDS";

    /**
     * Each option key's value is identical to its constant name.
     */
    public static final String BC_OPTION_USE_API = "BC_OPTION_USE_API";
    public static final String BC_OPTION_API_BASE_URL = "BC_OPTION_API_BASE_URL";
    public static final String BC_OPTION_USE_STAGE_API = "BC_OPTION_USE_STAGE_API";
    public static final String BC_OPTION_DISCOVER_BEACONS_NEARBY = "BC_OPTION_DISCOVER_BEACONS_NEARBY";
    public static final String BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES = "BC_OPTION_DEEP_SLEEP_WAKEUP_TIME_INTERVAL_IN_MINUTES";
    public static final String BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_REMOTE_CONFIGURATION_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";
    public static final String BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_REMOTE_CONFIGURATION_EXPIRATION_TIME_INTERVAL_IN_MILLISECONDS";
    public static final String BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS = "BC_OPTION_CACHE_REFRESH_TIME_INTERVAL_IN_MILLISECONDS";
    public static final String BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP = "BC_OPTION_MONITOR_ALL_AVAILABLE_REGIONS_ON_STARTUP";
    public static final String BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP = "BC_OPTION_MONITOR_BLUE_CATS_REGION_ON_STARTUP";
    public static final String BC_OPTION_CROWD_SOURCE_BEACON_UPDATES = "BC_OPTION_CROWD_SOURCE_BEACON_UPDATES";
    public static final String BC_OPTION_BEACON_VISIT_TRACKING_ENABLED = "BC_OPTION_BEACON_VISIT_TRACKING_ENABLED";
    public static final String BC_OPTION_USE_LOCAL_STORAGE = "BC_OPTION_USE_LOCAL_STORAGE";
    public static final String BC_OPTION_CACHE_ALL_BEACONS_FOR_APP = "BC_OPTION_CACHE_ALL_BEACONS_FOR_APP";
    public static final String BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION = "BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION";
    public static final String BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY = "BC_OPTION_ENERGY_SAVER_SCAN_STRATEGY";
    public static final String BC_OPTION_USE_RSSI_SMOOTHING = "BC_OPTION_USE_RSSI_SMOOTHING";

    /**
     * These are compile-time false constants, so any block guarded by them is left out of the
     * compiled code.
     */
    public static final boolean DBG = false;
    public static final boolean DBG_LOG_TO_FILE = false;

    public static final String EXTRA_ALERTS = "ValteNorSDK_ALERTS";
    public static final String EXTRA_DEVICE = "ValteNorSDK_DEVICE";

    public static final String BC_SDK_VERSION = "2.0.7";
    public static final String BC_SDK_GITHASH = "d8affa2";

    /**
     * The context is held weakly so that this static field does not keep it alive; get() may
     * return null after collection, and both readers handle that.
     */
    private static WeakReference<Context> mWeakApplicationContext;

    /**
     * The token travels to the service as an intent extra under EXTRA_APP_TOKEN; calling
     * startService on a running service delivers the intent again rather than creating a second
     * instance.
     */
    public static void startPurringWithAppToken(Context context, String token) {
        mWeakApplicationContext = new WeakReference<Context>(context);
        LogHelper.Logger.warn("ValteNorSDK", "startPurringWithAppToken");
        Intent intent = new Intent(context, ValteNorSDKService.class);
        intent.putExtra(ValteNorSDK.EXTRA_APP_TOKEN, token);
        context.startService(intent);
    }

    public static void startPurring(Context context) {
        mWeakApplicationContext = new WeakReference<Context>(context);
        LogHelper.Logger.warn("ValteNorSDK", "startPurring");
        context.startService(new Intent(context, ValteNorSDKService.class));
    }

    /**
     * The context is looked up first from the recorded reference, then from the service; if
     * neither is available no stop intent is sent, but the stopping flag below is still set.
     */
    public static void stopPurring() {
        Context context = null;

        if (mWeakApplicationContext != null) {
            context = mWeakApplicationContext.get();
        }

        if (context == null) {
            context = ValteNorSDKService.getServiceContext();
        }

        if (context != null) {
            context.stopService(new Intent(context, ValteNorSDKService.class));
            LogHelper.Logger.warn("ValteNorSDK", "stopPurring");
        }

        ValteNorSDKService.setStoppingPurring(true);
    }

    public static void setOptions(Map<String, String> options) {
        // Merge behaviour, such as whether earlier keys survive, is decided by the settings store.
        ServiceRegistry.getInstance().getSettingsStore().mergeOptions(options);
    }

    public static void setAppToken(String token) {
        SdkConfigurator value = ServiceRegistry.getInstance().getSettingsStore();

        // When the store marks tokens as encrypted, the argument is decrypted first; decrypt
        // returns null for blank text and throws on invalid Base64.
        if (value.isEncryptedToken()) {
            token = SecurityUtils.decrypt(token);
        }

        // detect change
        if (!StringUtils.isBlank(value.getAppId())) {
            // Cached headers, app and regions are cleared only when a previous non-blank app id
            // differs from the new token, so the first assignment clears nothing; a null token
            // after decryption also counts as a change.
            if (!value.getAppId().equals(token)) {
                RequestHeaders apiClient = ServiceRegistry.getInstance().getLocationSyncer();
                apiClient.clearHeaders();
                ServiceRegistry.getInstance().getAccountManager().clearCachedApp();
                ServiceRegistry.getInstance().getBeaconRegionManager().clearRegions();
            }
        }

        value.setAppId(token);
    }

    public static void setCredentialsWithUserName(String clientID, String clientSecret) {
        SdkConfigurator value = ServiceRegistry.getInstance().getSettingsStore();

        // Headers are cleared only when the stored client id and the stored client secret are both
        // non-blank and both differ from the new values; changing just one of them leaves the
        // headers in place, while the credentials are always stored.
        if (!StringUtils.isBlank(value.getClientId())) {
            if (!value.getClientId().equals(clientID)) {
                if(!StringUtils.isBlank(value.getClientSecret())){
                    if(!value.getClientSecret().equals(clientSecret)){
                        RequestHeaders apiClient = ServiceRegistry.getInstance().getLocationSyncer();
                        apiClient.clearHeaders();
                    }
                }
            }
        }

        value.setClientCredentials(clientID, clientSecret);
    }

    public static Context getApplicationContext() {
        // Returns null if neither start method has run yet or the context has been collected.
        return mWeakApplicationContext != null ? mWeakApplicationContext.get() : null;
    }

    public static void didEnterBackground() {
        ValteNorSDKService.handleEnterBackground();
        LogHelper.Logger.debug("ValteNorSDK", "didEnterBackground");
    }

    public static void didEnterForeground() {
        ValteNorSDKService.handleEnterForeground();
        LogHelper.Logger.debug("ValteNorSDK", "didEnterForeground");
    }

    public static BCApp createEmptyApp() {
        // Each factory returns a fresh internal implementation typed as the public model type.
        return new BCAppInternal();
    }

    public static BCSite createEmptySite() {
        return new BCSiteInternal();
    }

    public static BCBeacon createEmptyBeacon() {
        return new BCBeaconInternal();
    }

    public static void onBLEScanResult(String peripheralAddressHex, String deviceName, int rssi, String scanRecordHex) {
        // Results are dropped while the service reports no context; otherwise the hex scan record
        // is converted to bytes before it is handed to the scanner.
        if (ValteNorSDKService.getServiceContext() != null) {
            ValteNorSDKService.sendToScanner(peripheralAddressHex, deviceName, rssi, HexUtils.fromHexString(scanRecordHex));
        }
    }

    public static void setDeviceIdentifier(Context context, String uuid) {
        // The identifier methods all delegate to the site cache and pass the caller's context
        // through.
        ServiceRegistry.getInstance().getSiteCache().setDeviceIdentifier(context, uuid);
    }

    public static String getDeviceIdentifier(Context context) {
        return ServiceRegistry.getInstance().getSiteCache().getDeviceUUID(context);
    }

    public static String getInstallationIdentifier(Context context) {
        return ServiceRegistry.getInstance().getSiteCache().getInstallationIdentifier(context);
    }

    public enum BCStatus {
        /**
         * Defines the possible ValteNor SDK statuses which applications can
         * interrogate to determine the current status of the SDK.
         */
        BC_STATUS_NEVER_PURRED,
        BC_STATUS_STARTING_TO_PURR,
        BC_STATUS_PURRING,
        BC_STATUS_PURRING_WITH_ERRORS,
        BC_STATUS_STOPPED_PURRING
    }

    public enum BCAppTokenVerificationStatus {
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED,
        BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED,
        BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED,
        BC_APP_TOKEN_VERIFICATION_STATUS_INVALID
    }

    /**
     * With the API in use, STARTING wins first. STOPPED needs both a stopped service and an
     * INVALID token, and PURRING needs a VERIFIED or NOT_VERIFIED token plus network, location and
     * Bluetooth. Anything else, such as a running service with a NOT_PROVIDED token, becomes
     * PURRING_WITH_ERRORS.
     */
    public static BCStatus getStatus() {
        if (ServiceRegistry.getInstance().getSettingsStore().isUseApi()) {

            BCAppTokenVerificationStatus appTokenStatus = getAppTokenVerificationStatus();

            if (ValteNorSDKService.isStartingToPurr()) {
                return BCStatus.BC_STATUS_STARTING_TO_PURR;
            } else if (!ValteNorSDKService.isRunning() && appTokenStatus == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID) {
                return BCStatus.BC_STATUS_STOPPED_PURRING;
            } else if ((appTokenStatus == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED
                    || appTokenStatus == BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED)
                    && isNetworkReachable(ValteNorSDKService.getServiceContext())
                    && isLocationAuthorized(ValteNorSDKService.getServiceContext())
                    && isBluetoothEnabled()) {
                return BCStatus.BC_STATUS_PURRING;
            } else {
                return BCStatus.BC_STATUS_PURRING_WITH_ERRORS;
            }
        } else {
            // Without the API the result depends only on the service's flags, so token and device
            // checks are ignored.
            if (ValteNorSDKService.isStartingToPurr()) {
                return BCStatus.BC_STATUS_STARTING_TO_PURR;
            } else if (!ValteNorSDKService.isRunning()) {
                return BCStatus.BC_STATUS_STOPPED_PURRING;
            } else {
                return BCStatus.BC_STATUS_PURRING;
            }
        }
    }

    public static BCAppTokenVerificationStatus getAppTokenVerificationStatus() {
        // The order of checks sets precedence: an invalid flag beats everything, then a blank app
        // id gives NOT_PROVIDED, then a missing status from the account manager gives
        // NOT_VERIFIED.
        if (ValteNorSDKService.isAppTokenInvalid()) {
            return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID;
        }
        if (StringUtils.isBlank(ServiceRegistry.getInstance().getSettingsStore().getAppId())) {
            if (ValteNorSDKService.isAppTokenInvalid()) {
                return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID;
            }
            return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED;
        } else {
            if (ServiceRegistry.getInstance().getAccountManager().getAppTokenStatus() == null) {
                return BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED;
            }
        }
        // Reached only when the app id is set and the account manager holds a non-null status,
        // which is returned as it stands.
        return ServiceRegistry.getInstance().getAccountManager().getAppTokenStatus();
    }

    /*
    * Returns the verified App.
    * */
    public static BCApp getCurrentApp() {
        return ServiceRegistry.getInstance().getAccountManager().getVerifiedApp();
    }

    public static boolean isNetworkReachable(Context context) {

        boolean available = false;

        // A null context yields false without querying connectivity.
        if (context != null) {
            available = ConnectivityUtils.isConnected(context);
        }

        LogHelper.Logger.info("ValteNorSDK", "isNetworkReachable? %s", available);
        return available;
    }

    public static boolean isLocationAuthorized(Context context) {

        boolean authorized = false;

        if (context != null) {
            int version = Build.VERSION.SDK_INT;
            try {
                // Below API 19 a non-empty allowed-providers string counts as enabled; from 19 the
                // location mode is compared with OFF. Both read the device-wide location setting
                // rather than a permission grant.
                if (version < 19) {
                    authorized = !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
                } else {
                    authorized = Settings.Secure.getInt(context.getContentResolver(),
                            Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
                }
            } catch (Exception ignored) {
            }
        }

        LogHelper.Logger.info("ValteNorSDK", "isLocationAuthorized? %s", authorized);
        return authorized;
    }

    public static boolean isBluetoothEnabled() {

        boolean enabled = false;
        // getDefaultAdapter returns null on hardware without Bluetooth, which is reported as
        // disabled.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            enabled = bluetoothAdapter.isEnabled();
        }

        LogHelper.Logger.info("ValteNorSDK", "isLocationAuthorized? %s", enabled);
        return enabled;
    }

}
