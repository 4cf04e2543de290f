package com.valtenor.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * The service that runs the ValteNor SDK.
 */
@SuppressWarnings("UnusedDeclaration")
public class ValteNorSDKService extends Service {

    private static final String TAG = "ValteNorSDKService";

    private native void nativeStartRunning();
    private native void nativeStopRunning();
    private native static Object nativeMagic(Object raw_data, Object device_uuids);

    private BroadcastReceiver didCacheSite = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing site extra is ignored; otherwise a beacon sync is requested for the cached
            // site.
            BCSite didCache = (BCSiteInternal) intent.getParcelableExtra("ValteNorSDK_SITE");
            LogHelper.Logger.trace(TAG, "didCacheSite %s: %s", getPackageName(), didCache);
            if (didCache != null) {
                ServiceRegistry.getInstance().getApiClient().requestBeaconSync(didCache.getSiteID());
            }
        }
    };

    private BroadcastReceiver didRemoveCachedSite = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String removeSiteID = (String) (Object) intent.getParcelableExtra("ValteNorSDK_SITE_ID");
            ServiceRegistry.getInstance().getApiClient().discardBeacon(removeSiteID);
        }
    };

    //reverify app Broadcast receiver
    private final BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This fires on every connectivity change while connected, including before the SDK is
            // started; reverifyApp acts only on an unverified token.
            if (ConnectivityUtils.isConnected(getServiceContext())) {
                ServiceRegistry.getInstance().getSessionManager().restart();
                reverifyApp();
            }
        }
    };

    // Binder given to clients
    private final IBinder mValteNorSDKServiceBinder = new LocalBinder();

    /**
     * Class for clients to access the service.
     */
    public class LocalBinder extends Binder {
        /**
         * The instance is returned directly, so binding only works from inside the same process.
         */
        public ValteNorSDKService getService() {
            // return this instance of ValteNorSDKService so clients can call public methods
            return ValteNorSDKService.this;
        }
    }

    /**
     * Starts the ValteNor SDK with the app token taken from the intent extra, the settings store or local storage.
     *
     * @param intent  may carry the app token in the ValteNorSDK_APP_TOKEN extra
     * @param flags   flags
     * @param startId startId
     *
     * @return START_STICKY if the service is running or starting, START_NOT_STICKY if no app token is available.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        LogHelper.Logger.trace(TAG, "ValteNorSDKService onStartCommand: %s", getValteNorSDKServiceID());

        Log.d("ValteNor", "ValteNor_SDK_Version:2.0.7, hash:d8affa2");

        // An alarm wakeup resets the existing scanner before the running check, so the reset also
        // happens when the service is already running and returns early below.
        if (intent != null && intent.hasExtra(AbstractBeaconScanner.extraAlarmWakeup) //
                && intent.getBooleanExtra(AbstractBeaconScanner.extraAlarmWakeup, false)) {
            AbstractBeaconScanner scanner = ValteNorSDKService.mValteNorBLEScanner;
            if (scanner != null) {
                scanner.reset();
            }
        }

        // A repeat start command does nothing more once running. START_STICKY asks the system to
        // recreate the service if it is killed.
        if (ValteNorSDKService.isRunning()) {
            LogHelper.Logger.trace(TAG, "ValteNorSDKService already running");
            return START_STICKY;
        }

        ServiceRegistry.getInstance().getEventQueue().initialize(this);

        SdkConfigurator settingsStore = ServiceRegistry.getInstance().getSettingsStore();

        String appToken;
        // A token from the intent wins and is decrypted only when the store marks tokens as
        // encrypted. The stored token is decrypted in restoreAppToken instead.
        if (intent != null && !StringUtils.isBlank(intent.getStringExtra("ValteNorSDK_APP_TOKEN"))) {
            LogHelper.Logger.trace(TAG, "Retrieving app token from intent");
            appToken = intent.getStringExtra("ValteNorSDK_APP_TOKEN");
            if(settingsStore.isEncryptedToken()){
                appToken = SecurityUtils.decrypt(appToken);
            }
        } else {
            if (!StringUtils.isBlank(settingsStore.getAppId())) {
                LogHelper.Logger.trace(TAG, "Retrieving app token from configurator");
                appToken = settingsStore.getAppId();
            } else {
                LogHelper.Logger.trace(TAG, "Retrieving app token from storage");
                appToken = restoreAppToken();
            }

            // Saved options are loaded only on this path. A token from the intent is configured
            // later in startPurringWithAppToken.
            if (!settingsStore.isConfigured()) {
                LogHelper.Logger.trace(TAG, "Configure SDK with options");
                configureValteNorSDKWithOptions();
            }
        }

        // Without the API the blank-token check below is skipped;
        // startPurringWithoutApiWithAppToken stops on a blank token itself and START_STICKY is
        // still returned.
        if (!settingsStore.isUseApi()) {
            startPurringWithoutApiWithAppToken(appToken);
            return START_STICKY;
        }

        // START_NOT_STICKY keeps the system from recreating the service when there is no token to
        // start with.
        if (StringUtils.isBlank(appToken)) {
            if (ValteNorSDKService.isRunning()) {
                ValteNorSDKService.this.stopSelf();
                LogHelper.Logger.trace(TAG, "App token is empty, stopping SDK.");
            }
            LogHelper.Logger.trace(TAG, "oncommandstart return not sticky");
            return START_NOT_STICKY;
        }

        startPurringWithAppToken(appToken);

        return START_STICKY;
    }

    //region BEGIN LIFECYCLE METHODS
    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.Logger.trace(TAG, "ValteNorSDKService onCreate: %s", ValteNorSDKService.getValteNorSDKServiceID());

        // Starting stays true until startRunning finishes or verification fails.
        ValteNorSDKService.setIsStartingToPurr(true);
        ValteNorSDKService.setStoppingPurring(false);

        // Until the context is set, foreground and background changes are only recorded as
        // pending.
        synchronized (mValteNorBLEScannerLock) {
            mServiceContext = this;
        }

        //reverify app Broadcast receiver
        this.registerReceiver(mNetworkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The action names end in this app's package name, so only broadcasts tagged for this app
        // match.
        registerAppReceiver(didCacheSite, new IntentFilter(String.format("%s_%s", "com.valtenor.sdk.ACTION_DID_CACHE_SITE", getPackageName())));
        registerAppReceiver(didRemoveCachedSite, new IntentFilter(String.format("%s_%s", "com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE", getPackageName())));

        synchronized (mValteNorBLEScannerLock) {
            // On Lollipop and later, crowd-sourced beacon updates select the legacy scanner,
            // otherwise the Lollipop scanner is used. API 18 to 20 always gets the legacy scanner.
            // Below 18 no scanner exists and every scanner accessor returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (ServiceRegistry.getInstance().getSettingsStore().isCrowdSourceBeaconUpdates()) {
                    mValteNorBLEScanner = new LegacyScanner(ValteNorSDKService.mValteNorBLEScannerCallback);
                } else {
                    mValteNorBLEScanner = new LollipopScanner(ValteNorSDKService.mValteNorBLEScannerCallback);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mValteNorBLEScanner = new LegacyScanner(ValteNorSDKService.mValteNorBLEScannerCallback);
            } else {
                Log.e(TAG, "Android Api < 18.");
            }
        }
    }

    /** Registers a receiver for broadcasts sent from within this app. */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from Android 13 and stops other apps from delivering to
        // these receivers. Older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mValteNorSDKServiceBinder;
    }

    @Override
    public void onDestroy() {

        LogHelper.Logger.trace(TAG, "ValteNorSDKService onDestroy: %s", ValteNorSDKService.getValteNorSDKServiceID());

        //reverify app Broadcast receiver
        this.unregisterReceiver(mNetworkStatusReceiver);

        this.unregisterReceiver(didCacheSite);

        this.unregisterReceiver(didRemoveCachedSite);

        ValteNorSDKService.setIsStartingToPurr(false);

        stopRunning();

        synchronized (mServiceContextLock) {
            mServiceContext = null;
        }
        // The next getValteNorSDKServiceID call creates a fresh ID for the next service instance.
        synchronized(mValteNorSDKServiceIDLock) {
            mValteNorSDKServiceID = null;
        }

        // Callbacks are notified from a copy, so one that unregisters while being called does not
        // change the map being iterated.
        WeakHashMap<String, IValteNorSDKServiceCallback> callbacks = new WeakHashMap<String, IValteNorSDKServiceCallback>(getValteNorSDKServiceCallbacks());
        for (String key : callbacks.keySet()) {
            IValteNorSDKServiceCallback callback = callbacks.get(key);
            if (callback != null) {
                callback.onDidStopService();
            }
        }

        // The registry is cleared only after the stop callbacks, so they still reach registry
        // objects.
        ServiceRegistry.getInstance().clear();

        getValteNorSDKCallbacks().clear();

        DatabaseHelper.invalidate();

        clearAppToken();

        super.onDestroy();
    }
    //endregion END LIFECYCLE METHODS

    //region BEGIN PUBLIC INTERFACE
    //region BEGIN INTERNAL PUBLIC INTERFACE


    private final static EventDispatcher mValteNorBLEScannerCallback = new EventDispatcher() {
        // The dispatcher is static and shared by every scanner built in onCreate; each event looks
        // up the API client from the registry at call time.
        @Override
        public void onScanStarted(String proximityUUID, long timeout) {
            ServiceRegistry.getInstance().getApiClient().setBeaconTimeout(proximityUUID, timeout);
        }

        @Override
        public void onScanStopped(String proximityUUID, long timeout) {
            ServiceRegistry.getInstance().getApiClient().extendBeaconTimeout(proximityUUID, timeout);
        }

        @Override
        public void onScanRecord(ScanRecord scanRecord) {

            Map<String, String> adData;

            if (scanRecord.getServiceData() != null && scanRecord.getServiceData().size() > 0) {
                adData = AdvertisementParser.parseServiceData(scanRecord.getServiceData());
            } else {
                adData = null;
            }

            // fall back to native parsing of the raw bytes when the service data gave nothing
            if (adData == null) {
                if (scanRecord.getManufacturerData() != null && scanRecord.getManufacturerData().length > 0) {
                    // The native result is cast without a check, so it must be a Map of String to
                    // String or null. The monitored identifiers are passed as an Object array.
                    adData = (Map<String, String>) ValteNorSDKService.nativeMagic(scanRecord.getRawBytes(),
                            ServiceRegistry.getInstance().getApiClient().getMonitoredIdentifiers().toArray());
                }
            }

            if (adData != null) {
                int rssi = scanRecord.getRssi();
                String uuid = scanRecord.getUuid().toString();
                String address = scanRecord.getAddress();

                // The local name is filled from the device name only when the parser did not set
                // one, so the map returned by either parser must accept put.
                if (!adData.containsKey("getBC_AD_DATA_LOCAL_NAME_KEY")) {
                    adData.put("getBC_AD_DATA_LOCAL_NAME_KEY", scanRecord.getDeviceName());
                }

                ServiceRegistry.getInstance().getApiClient().handleAdvertisement(address, adData, rssi, uuid);
            }
        }

        @Override
        public void onBluetoothDisabled() {
            ServiceRegistry.getInstance().getApiClient().stopScanner();
        }

        @Override
        public void onBluetoothEnabled() {
            ServiceRegistry.getInstance().getApiClient().startScanner();
        }
    };


    /**
     * Created in onCreate and read through getBLEScanner; callers check for null on every use.
     */
    private static AbstractBeaconScanner mValteNorBLEScanner;
    private static final Object mValteNorBLEScannerLock = new Object();

    /**
     * Returns the current BLE scanner.
     *
     * @hide
     */
    static AbstractBeaconScanner getBLEScanner() {
        synchronized (mValteNorBLEScannerLock) {
            return mValteNorBLEScanner;
        }
    }

    /**
     * Called when the application enters the background; puts the BLE scanner into background mode.
     *
     * @hide
     */
    static void handleEnterBackground() {

        // With no service context the change is recorded for runSDK to apply. Background replaces
        // any pending foreground, so only the latest request survives.
        if (ValteNorSDKService.getServiceContext() == null) {
            synchronized (ValteNorSDKService.mPendingEnteringOperationLock) {
                mPendingEnteringBackground = true;
                mPendingEnteringForeground = false;
            }
            return;
        }

        LogHelper.Logger.trace(TAG, "didEnterBackground");

        if (getBLEScanner() == null) {
            return;
        }

        ValteNorSDKService.getBLEScanner().setInBackground(true);
        ValteNorSDKService.getBLEScanner().onForegrounded();

        for (String key : ValteNorSDKService.getValteNorSDKCallbacks().keySet()) {
            ForegroundBackgroundCallback callback = ValteNorSDKService.getValteNorSDKCallbacks().get(key);
            if (callback != null) {
                callback.onDidEnterBackground();
            }
        }
    }

    /**
     * Called when the application enters the foreground; takes the BLE scanner out of background mode.
     *
     * @hide
     */
    static void handleEnterForeground() {

        // Unlike background, foreground is also deferred while not running or while stopping.
        if (getServiceContext() == null || !isRunning() || isStoppingPurring()) {
            synchronized (ValteNorSDKService.mPendingEnteringOperationLock) {
                mPendingEnteringForeground = true;
                mPendingEnteringBackground = false;
            }
            return;
        }

        LogHelper.Logger.trace(TAG, "didEnterForeground");

        if (getBLEScanner() == null) {
            return;
        }

        // The region manager restarts only when leaving background, so repeated foreground calls
        // do not restart it.
        if (ValteNorSDKService.getBLEScanner().isInBackground()) {
            ServiceRegistry.getInstance().getBeaconRegionManager().restart();
            ValteNorSDKService.getBLEScanner().setInBackground(false);
        }

        ValteNorSDKService.getBLEScanner().onForegrounded();

        WeakHashMap<String, ForegroundBackgroundCallback> callbacks = new WeakHashMap<String, ForegroundBackgroundCallback>(ValteNorSDKService.getValteNorSDKCallbacks());
        for (String key : callbacks.keySet()) {
            ForegroundBackgroundCallback callback = ValteNorSDKService.getValteNorSDKCallbacks().get(key);
            if (callback != null) {
                callback.onDidEnterForeground();
            }
        }

    }
    //endregion END INTERNAL PUBLIC INTERFACE

    //region BEGIN PUBLIC  INTERFACE (has usages in internal code)
    //region BEGIN VALTENOR SDK SERVICE LIFECYCLE CALLBACK

    /**
     * Registers an IValteNorSDKServiceCallback.
     *
     * @hide
     */
    static void registerServiceCallback(String key, IValteNorSDKServiceCallback callback) {
        LogHelper.Logger.trace(TAG, "registerValteNorSDKServiceCallback: %s", key);
        getValteNorSDKServiceCallbacks().put(key, callback);
    }

    /**
     * Unregisters an IValteNorSDKServiceCallback.
     *
     * @hide
     */
    static void unregisterServiceCallback(String key) {
        LogHelper.Logger.trace(TAG, "unregisterValteNorSDKServiceCallback: %s", key);
        getValteNorSDKServiceCallbacks().remove(key);
    }

    /**
     * An entry stays only while its key string is strongly reachable elsewhere.
     */
    private static WeakHashMap<String, IValteNorSDKServiceCallback> mValteNorSDKServiceCallbacks = new WeakHashMap<String, IValteNorSDKServiceCallback>();

    private static WeakHashMap<String, IValteNorSDKServiceCallback> getValteNorSDKServiceCallbacks() {
        synchronized (mValteNorSDKServiceCallbacks) {
            return mValteNorSDKServiceCallbacks;
        }
    }

    //endregion END VALTENOR SDK SERVICE LIFECYCLE CALLBACK
    //region BEGIN ENTER FOREGROUND/BACKGROUND CALLBACK

    /**
     * Registers a ForegroundBackgroundCallback.
     *
     * @hide
     */
    static void registerCallback(String key, ForegroundBackgroundCallback callback) {
        LogHelper.Logger.trace(TAG, "registerValteNorSDKCallback: %s", key);
        getValteNorSDKCallbacks().put(key, callback);
    }

    private static WeakHashMap<String, ForegroundBackgroundCallback> mValteNorSDKCallbacks = new WeakHashMap<String, ForegroundBackgroundCallback>();

    private static WeakHashMap<String, ForegroundBackgroundCallback> getValteNorSDKCallbacks() {
        synchronized (mValteNorSDKCallbacks) {
            return mValteNorSDKCallbacks;
        }
    }

    //endregion END ENTER FOREGROUND/BACKGROUND CALLBACK

    /**
     * Return ValteNorSDKService context used in a static context.
     *
     * @hide
     */
    public static Context getServiceContext() {
        synchronized (mServiceContextLock) {
            return ValteNorSDKService.mServiceContext;
        }
    }

    /**
     * Get the ValteNorSDKServiceID, creating it if needed.
     *
     * @return the service ID.
     */
    public static UUID getValteNorSDKServiceID() {
        // The ID is created on first use and stays the same until onDestroy clears it.
        synchronized (mValteNorSDKServiceIDLock) {
            if (ValteNorSDKService.mValteNorSDKServiceID == null) {
                ValteNorSDKService.mValteNorSDKServiceID = UUID.randomUUID();
            }
            return ValteNorSDKService.mValteNorSDKServiceID;
        }
    }

    /**
     * Indicates if the ValteNor service is running.
     *
     * @return true if the ValteNor service is running.
     * @hide
     */
    static Boolean isRunning() {
        synchronized (ValteNorSDKService.mIsRunning) {
            return ValteNorSDKService.mIsRunning;
        }
    }

    /**
     * Indicates if the app token was flagged as invalid.
     *
     * @hide
     */
    static boolean isAppTokenInvalid() {
        synchronized (ValteNorSDKService.mWasAppTokenInvalid) {
            return ValteNorSDKService.mWasAppTokenInvalid;
        }
    }

    /**
     * Indicates if the ValteNor service is attempting to start for the application.
     *
     * @hide
     */
    static boolean isStartingToPurr() {
        synchronized (mIsStartingToPurr) {
            return ValteNorSDKService.mIsStartingToPurr;
        }
    }

    /**
     * Indicates if the ValteNor service is attempting to stop for the application.
     *
     * @hide
     */
    static boolean isStoppingPurring()  {
        synchronized (mIsStoppingPurring) {
            return ValteNorSDKService.mIsStoppingPurring;
        }
    }

    /**
     * Pauses the BLE scanner while the service is running.
     *
     * @hide internal
     */
    static void pauseScanner() {
        // Pause and resume change the scanner's sites-inside count only while running, so calls
        // must pair within one running period.
        if (!ValteNorSDKService.isRunning()) {
            return;
        }

        if (ValteNorSDKService.getBLEScanner() != null) {
            ValteNorSDKService.getBLEScanner().incrementSitesInsideCount();
        }
    }

    /**
     * Resumes the BLE scanner while the service is running.
     *
     * @hide
     */
    static void resumeScanner() {
        if (!ValteNorSDKService.isRunning()) {
            return;
        }

        if (ValteNorSDKService.getBLEScanner() != null) {
            ValteNorSDKService.getBLEScanner().decrementSitesInsideCount();
        }
    }

    /**
     * Indicates if the ValteNor service is attempting to verify itself with ValteNor.
     *
     * @return true if the ValteNor service is attempting to verify the application
     */
    private static boolean isVerifyingApp() {
        synchronized (ValteNorSDKService.mIsVerifyingApp) {
            return ValteNorSDKService.mIsVerifyingApp;
        }
    }

    /**
     * Indicates if the ValteNor service is attempting to verify itself with ValteNor.
     */
    private static Boolean mIsVerifyingApp = false;

    /**
     * Refresh the BLE scanner.
     *
     * @hide
     */
    static void refreshScanner() {
        if (ValteNorSDKService.getBLEScanner() != null) {
            ValteNorSDKService.getBLEScanner().onForegrounded();
        }
    }

    /**
     * Passes the given values on to the BLE scanner, if there is one.
     *
     * @hide
     */
    static void sendToScanner(String target, String name, int value, byte[] data) {
        if (ValteNorSDKService.getBLEScanner() != null) {
            ValteNorSDKService.getBLEScanner().onDeviceScanned(name, target, value, data);
        }
    }
    //endregion END PUBLIC INTERFACE (has usages in internal code)

    //region BEGIN PERSISTENCE CODE

    /**
     * Return the current ValteNor service token.
     *
     * @return the stored app token, or null if there is no service context.
     */
    public static String getToken() {

        // This returns the stored value as written by saveAppToken, which is the encrypted form.
        if (getServiceContext() == null) {
            return null;
        }

        SharedPreferences sharedPreferences = getServiceContext().getSharedPreferences(getServiceContext().getPackageName(), MODE_PRIVATE);
        return sharedPreferences.getString("ValteNorSDK_APP_TOKEN", null);
    }

    /** Set up optional app options of the ValteNor service. */
    private void configureValteNorSDKWithOptions() {

        SdkConfigurator settingsStore = ServiceRegistry.getInstance().getSettingsStore();
        if (settingsStore == null) {
            return;
        }
        settingsStore.mergeOptions(settingsStore.loadSavedOptions());
    }

    /** Save the current app token. */
    private void saveAppToken(String appToken) {
        String ecryptedToken = SecurityUtils.encrypt(appToken);
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // commit writes synchronously, so the token is on disk before verification goes on.
        sharedPreferences.edit().putString("ValteNorSDK_APP_TOKEN", ecryptedToken).commit();
    }

    /** Restore the last app token used. */
    private String restoreAppToken() {

        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // A missing entry is still passed to decrypt; onStartCommand checks the result with
        // isBlank.
        String encryptAppToken = sharedPreferences.getString("ValteNorSDK_APP_TOKEN", "");
        return SecurityUtils.decrypt(encryptAppToken);
    }

    /** Clear current app token saved. */
    private void clearAppToken() {

        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sharedPreferences.edit().remove("ValteNorSDK_APP_TOKEN").commit();
    }

    /** Restores the persisted local notifications and schedules them again. */
    private void retrieveLocalNotifications() {
        LogHelper.Logger.trace(TAG, "retrieveLocalNotifications");
        List<BCLocalNotification> cachedLocalNotifications = BCLocalNotificationManager.getInstance().getScheduledLocalNotifications();
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        Set<String> localNotifications = sharedPreferences.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>());
        for (String localNotificationID : localNotifications) {
            // A non-numeric ID throws NumberFormatException here, which is not caught and ends the
            // whole restore.
            BCLocalNotification localNotification = new BCLocalNotification(Integer.parseInt(localNotificationID));
            String siteID = sharedPreferences.getString(String.format("BCLocalNotification_%s_FireInSiteID", localNotificationID), "");
            String siteName = sharedPreferences.getString(String.format("BCLocalNotification_%s_FireInSiteName", localNotificationID), "");
            if (!StringUtils.isBlank(siteID) || !StringUtils.isBlank(siteName)) {
                BCSiteInternal site = (BCSiteInternal) localNotification.getFireInSite();
                if (site == null)
                    site = new BCSiteInternal();
                if (!StringUtils.isBlank(siteID)) {
                    site.setSiteID(siteID);
                }
                if (!StringUtils.isBlank(siteName)) {
                    site.setName(siteName);
                }
                localNotification.setFireInSite(site);
            }
            // A stored 0 or a missing entry means no fire-after date.
            long millis = sharedPreferences.getLong(String.format("BCLocalNotification_%s_FireAfter", localNotificationID), 0);
            if (millis > 0) {
                localNotification.setFireAfter(new Date(millis));
            }
            Set<String> categories = sharedPreferences.getStringSet(String.format("BCLocalNotification_%s_FireInCategories", localNotificationID), new HashSet<String>());
            List<BCCategory> fireInCategories = new ArrayList<BCCategory>();
            for (String categoryName : categories) {
                BCCategory category = new BCCategory();
                category.setName(categoryName);
                fireInCategories.add(category);
            }
            if (fireInCategories.size() > 0) {
                localNotification.setFireInCategories(fireInCategories);
            }
            String proximity = sharedPreferences.getString(String.format("BCLocalNotification_%s_FireInProximity", localNotificationID), "");
            if (!StringUtils.isBlank(proximity)) {
                // An unknown proximity name makes valueOf throw IllegalArgumentException.
                localNotification.setFireInProximity(BCBeacon.BCProximity.valueOf(proximity));
            }
            String alertContentTitle = sharedPreferences.getString(String.format("BCLocalNotification_%s_AlertContentTitle", localNotificationID), "");
            if (!StringUtils.isBlank(alertContentTitle)) {
                localNotification.setAlertContentTitle(alertContentTitle);
            }
            String alertContentText = sharedPreferences.getString(String.format("BCLocalNotification_%s_AlertContentText", localNotificationID), "");
            if (!StringUtils.isBlank(alertContentText)) {
                localNotification.setAlertContentText(alertContentText);
            }
            String alertSmallIcon = sharedPreferences.getString(String.format("BCLocalNotification_%s_AlertSmallIcon", localNotificationID), "");
            if (!StringUtils.isBlank(alertSmallIcon)) {
                localNotification.setAlertSmallIcon(Integer.parseInt(alertSmallIcon));
            }
            String alertSoundUri = sharedPreferences.getString(String.format("BCLocalNotification_%s_AlertSound", localNotificationID), "");
            if (!StringUtils.isBlank(alertSoundUri)) {
                localNotification.setAlertSound(Uri.parse(alertSoundUri));
            }
            String intentClassName = sharedPreferences.getString(String.format("BCLocalNotification_%s_ContentIntentClassName", localNotificationID), "");
            if (!StringUtils.isBlank(intentClassName)) {
                try {
                    // A class that cannot be loaded is logged, and the notification is kept
                    // without a content intent.
                    Intent intent = new Intent(getServiceContext(), Class.forName(intentClassName));
                    localNotification.setContentIntent(intent);
                } catch (Exception undeferredDeepLink) {
                    LogHelper.Logger.error(TAG, undeferredDeepLink.toString());
                }
            }
            // Matching uses BCLocalNotification equality, so a notification that is already
            // scheduled is not added twice.
            if (!cachedLocalNotifications.contains(localNotification)) {
                cachedLocalNotifications.add(localNotification);
            }
            LogHelper.Logger.trace(TAG, "retrieved localNotification %s", localNotificationID);
        }
        // Everything is cancelled first, then the merged list is rescheduled, so each notification
        // is scheduled once.
        BCLocalNotificationManager.getInstance().cancelAllLocalNotifications();
        for (BCLocalNotification scheduledNotification : cachedLocalNotifications) {
            BCLocalNotificationManager.getInstance().scheduleLocalNotification(scheduledNotification, false);
        }
    }


    //endregion END PERSISTENCE CODE

    //region BEGIN LIFECYCLE RELATED CODE

    //region BEGIN APP TOKEN VERIFICATION LIFECYCLE CODE

    /**
     * Verify the app if the app token verification status has not been verified.
     */
    private void reverifyApp() {

        LogHelper.Logger.trace(TAG, "re-verify app.");
        SdkConfigurator settingsStore = ServiceRegistry.getInstance().getSettingsStore();
        // Only an unverified token is retried; an invalid token is not.
        if (settingsStore.isUseApi()
                && ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED) {
            if (!isVerifyingApp()) {
                verifyApp();
            }
        }
    }

    /**
     * Verify the app.
     *
     * @hide
     */
    private void verifyApp() {

        LogHelper.Logger.trace(TAG, "app verifying. ");

        if (isVerifyingApp()) {
            LogHelper.Logger.trace(TAG, "app is verifying");
            return;
        }

        // The flag is set before the asynchronous call so a second call returns early; both result
        // callbacks clear it.
        setIsVerifyingApp(true);

        // Each attempt starts with the invalid flag cleared.
        setAppTokenInvalid(false);

        final SdkConfigurator settingsStore = ServiceRegistry.getInstance().getSettingsStore();
        if (settingsStore.isUseApi()) {
            settingsStore.verifyAppWithToken(settingsStore.getAppId(), new BCAccountManagerCallback() {
                @Override
                public void onDidVerifyApp(BCApp app) {
                    LogHelper.Logger.trace(TAG, "app verified.");
                    // The flag is cleared before runSDK so the SDK starts from a settled state.
                    ValteNorSDKService.setIsVerifyingApp(false);
                    LogHelper.Logger.trace(TAG, "runSDK 515");
                    runSDK();
                }

                @Override
                public void onDidLogInPerson(BCPerson person) {
                }

                @Override
                public void onDidLogOff() {
                }

                @Override
                public void onDidFailWithError(BCError error) {
                    LogHelper.Logger.trace(TAG, "app verified failure.");
                    ValteNorSDKService.setIsVerifyingApp(false);
                    // The SDK stops only for unverified or invalid status; any other status leaves
                    // it running.
                    if (ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED ||
                            ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID) {

                        LogHelper.Logger.trace(TAG, "app verified failure. %s", ValteNorSDK.getAppTokenVerificationStatus());
                        ValteNorSDKService.this.stopRunning();
                        ValteNorSDKService.setIsStartingToPurr(false);
                    }
                }
            });
        }
    }

    /**
     * Start running the SDK.
     *
     * @hide
     */
    private void runSDK() {

        // runSDK can be reached from both startup and verification, so a second call returns here.
        if (ValteNorSDKService.isRunning()) {
            return;
        }

        final SdkConfigurator settingsStore = ServiceRegistry.getInstance().getSettingsStore();

        retrieveLocalNotifications();

        ValteNorSDKService.this.startRunning();

        settingsStore.saveOptions(ValteNorSDKService.getServiceContext());

        // Keys are copied so callbacks may register or unregister while being notified.
        Set<String> mutatingSetForRRC = new HashSet<String>(ValteNorSDKService.getValteNorSDKServiceCallbacks().keySet());
        for (String key : mutatingSetForRRC) {
            IValteNorSDKServiceCallback callback = ValteNorSDKService.getValteNorSDKServiceCallbacks().get(key);
            if (callback != null) {
                callback.onDidStartService();
            }
        }

        if (ValteNorSDKService.getBLEScanner() != null) {
            LogHelper.Logger.trace(TAG, "ValteNorSDKService running in %s", ValteNorSDKService.getBLEScanner().isInBackground() ? "background" : "foreground");
        }

        // pending call to enterForeground
        synchronized (ValteNorSDKService.mPendingEnteringOperationLock) {
            if (mPendingEnteringForeground) {
                ValteNorSDKService.mPendingEnteringForeground = false;
                ValteNorSDKService.handleEnterForeground();
            } else if (mPendingEnteringBackground) {
                ValteNorSDKService.mPendingEnteringBackground = false;
                ValteNorSDKService.handleEnterBackground();
            }
        }
    }
    //endregion END APP TOKEN VERIFICATION LIFECYCLE CODE

    /**
     * Notify service is trying to start.
     *
     * @hide
     */
    private static void setIsStartingToPurr(boolean isStartingPurring) {
        synchronized (ValteNorSDKService.mIsStartingToPurr) {
            ValteNorSDKService.mIsStartingToPurr = isStartingPurring;
        }
    }

    /**
     * Notify service is trying to stop.
     */
    static void setStoppingPurring(boolean stoppingPurring) {
        synchronized (ValteNorSDKService.mIsStoppingPurring) {
            ValteNorSDKService.mIsStoppingPurring = stoppingPurring;
        }
    }

    /**
     * Notify service is verifying the app.
     *
     * @hide
     */
    private static void setIsVerifyingApp(boolean isVerifyingApp) {
        synchronized (ValteNorSDKService.mIsVerifyingApp) {
            ValteNorSDKService.mIsVerifyingApp = isVerifyingApp;
        }
    }

    /**
     * Sets whether the app token is flagged as invalid.
     *
     * @hide
     */
    static void setAppTokenInvalid(boolean isAppTokenInvalid) {
        synchronized (mWasAppTokenInvalid) {
            mWasAppTokenInvalid = isAppTokenInvalid;
        }
    }

    /**
     * Notify service is started.
     *
     * @hide
     */
    private static void setIsRunning(Boolean isRunning) {
        synchronized (ValteNorSDKService.mIsRunning) {
            ValteNorSDKService.mIsRunning = isRunning;
        }
    }

    /**
     * Stores the app token, restores and verifies the app and starts the SDK.
     *
     * @hide
     */
    private void startPurringWithAppToken(final String appToken) {

        SdkConfigurator settingsStore = ServiceRegistry.getInstance().getSettingsStore();
        LogHelper.Logger.trace(TAG, "startPurringWithAppToken");
        LogHelper.Logger.trace(TAG, "isConfigured %s", settingsStore.isConfigured());

        // The app id must be set before configureSdk and before it is saved.
        settingsStore.setAppId(appToken);

        if (!settingsStore.isConfigured()) {
            settingsStore.configureSdk();
        }

        saveAppToken(appToken);

        final BCAccountManager accountManager = ServiceRegistry.getInstance().getAccountManager();
        accountManager.attemptAppRestoreAndVerifyWithToken(appToken);

        // The status is read right after the restore attempt. If the restore already marked the
        // app verified, the SDK starts at once, and the network check is skipped only when the
        // last verification falls within the remote config refresh interval. For example, with an
        // interval of 3600000 ms, a verification 10 minutes old returns here, while one 2 hours
        // old verifies again while already running.
        if (ValteNorSDK.getAppTokenVerificationStatus() == ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            ValteNorSDKService.setIsVerifyingApp(false);
            runSDK();

            if (accountManager.getVerifiedApp() != null && accountManager.getVerifiedApp().wasVerifiedWithinTimeInterval(settingsStore.getRemoteConfigRefreshIntervalMillis())) {
                return;
            }
        }
        verifyApp();
    }

    /**
     * Starts the SDK without the API, with local storage and network-backed options turned off.
     *
     * @hide
     */
    private void startPurringWithoutApiWithAppToken(final String appToken) {

        SdkConfigurator settingsStore = ServiceRegistry.getInstance().getSettingsStore();

        LogHelper.Logger.trace(TAG, "startPurringWithoutApiWithAppToken");
        LogHelper.Logger.trace(TAG, "isConfigured %s", settingsStore.isConfigured());

        ValteNorSDKService.setIsVerifyingApp(false);
        ValteNorSDKService.setAppTokenInvalid(false);

        Map<String, String> optionsToMerge = new HashMap<String, String>();
        optionsToMerge.put("BC_OPTION_USE_LOCAL_STORAGE", Boolean.FALSE.toString());
        optionsToMerge.put("BC_OPTION_BEACON_VISIT_TRACKING_ENABLED", Boolean.FALSE.toString());
        optionsToMerge.put("BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION", Boolean.FALSE.toString());
        optionsToMerge.put("BC_OPTION_CROWD_SOURCE_BEACON_UPDATES", Boolean.FALSE.toString());
        settingsStore.mergeOptions(optionsToMerge);

        settingsStore.setAppId(appToken);

        if (!settingsStore.isConfigured()) {
            settingsStore.configureSdk();
        }
        String ecryptedToken = SecurityUtils.encrypt(appToken);
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sharedPreferences.edit().putString("ValteNorSDK_APP_TOKEN", ecryptedToken).commit();

        // A blank token stops the SDK and ends the starting state instead of running.
        if (!StringUtils.isBlank(appToken)) {
            runSDK();
        } else {
            stopRunning();
            ValteNorSDKService.setIsStartingToPurr(false);
        }
    }

    /**
     * Start the ValteNor service.
     *
     * @hide
     */
    private void startRunning() {

        LogHelper.Logger.trace(TAG, "startRunning");
        SdkConfigurator settingsStore = ServiceRegistry.getInstance().getSettingsStore();

        // Nothing starts unless an app id is set and the store is configured. In every case the
        // starting flag is cleared below.
        if (!StringUtils.isBlank(settingsStore.getAppId()) && settingsStore.isConfigured()) {
            LogHelper.Logger.trace(TAG, "configured and token stored.");

            ServiceRegistry.getInstance().getLocationClient().start(ValteNorSDKService.getServiceContext());

            /** resume command queue */
            BeaconCacheManager apiClient = ServiceRegistry.getInstance().getApiClient();
            apiClient.startCommandQueue();

            /** prepare BluetoothLEScanner */
            if (ValteNorSDKService.getBLEScanner() != null) {
                ValteNorSDKService.getBLEScanner().prepare();
            }

            /** resume nearby site region monitoring */
            apiClient.startDiscovering();

            if (settingsStore.isMonitorValteNorRegionOnStartup()) {
                apiClient.startMonitoring();
            }

            if (settingsStore.isMonitorAllAvailableRegionsOnStartup()) {
                apiClient.markCacheReady();
            }

            ServiceRegistry.getInstance().getLocationStore().startOperationProcessing();

            /** kick off the sessions */
            ServiceRegistry.getInstance().getSessionManager().start();

            this.nativeStartRunning();

            // Running is set only after every part, including the native side, has started, so
            // isRunning never reports a half-started SDK.
            ValteNorSDKService.setIsRunning(true);
        }

        ValteNorSDKService.setIsStartingToPurr(false);
    }

    /**
     * Stop the ValteNor service.
     */
    private void stopRunning() {

        if (!ValteNorSDKService.isRunning()) {
            return;
        }

        ValteNorSDKService.setIsVerifyingApp(false);
        // Running is cleared first, so foreground calls made during teardown are deferred and
        // pauseScanner and resumeScanner do nothing.
        ValteNorSDKService.setIsRunning(false);

        /** pause command queue */
        BeaconCacheManager apiClient = ServiceRegistry.getInstance().getApiClient();
        apiClient.pauseCommandQueue();

        if (ValteNorSDKService.getBLEScanner() != null) {
            ValteNorSDKService.getBLEScanner().release();
        }

        //region pause all region monitoring
        SdkConfigurator settingsStore = ServiceRegistry.getInstance().getSettingsStore();

        /** pause nearby site region monitoring */
        apiClient.stopDiscovering();

        /** pause registered regions */
        if (settingsStore.isMonitorValteNorRegionOnStartup()) {
            // These two branches read the same settings as startRunning, so those settings must
            // not change while running, or a start step is left without its stop.
            apiClient.stopMonitoring();
        }

        if (settingsStore.isMonitorAllAvailableRegionsOnStartup()) {
            apiClient.markCacheNotReady();
        }

        //endregion pause all region monitoring

        ServiceRegistry.getInstance().getLocationStore().stopOperationProcessing();

        ServiceRegistry.getInstance().getSessionManager().stop();

        ServiceRegistry.getInstance().getLocationClient().stop();

        BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(null);

        BCLocalNotificationManager.getInstance().cancelAllLocalNotifications();

        this.nativeStopRunning();
    }
    //endregion END LIFECYCLE RELATED CODE

    //endregion END PUBLIC INTERFACE

    //region BEGIN PROPERTIES


    /**
     * current context of the application using the ValteNor service.
     *
     * @hide
     */
    private static Context mServiceContext;
    private static final Object mServiceContextLock = new Object();

    /**
     * The service ID.
     */
    private static UUID mValteNorSDKServiceID;
    private static final Object mValteNorSDKServiceIDLock = new Object();

    /**
     * Indicates if the ValteNor service is running.
     *
     * @hide
     */
    private static Boolean mIsRunning = false;

    /**
     * Indicates if the app token was flagged as invalid.
     */
    private static Boolean mWasAppTokenInvalid = false;

    /**
     * Indicates if the ValteNor service is attempting to start for the application.
     */
    private static Boolean mIsStartingToPurr = false;

    /**
     * Indicates if the ValteNor service is stopping for the application.
     */
    private static Boolean mIsStoppingPurring = false;

    /**
     * Foreground/background changes requested before the service was ready, applied once it runs.
     */
    private static final Object mPendingEnteringOperationLock = new Object();
    /**
     * Only one of the two is ever true, and both are read and written under
     * mPendingEnteringOperationLock.
     */
    private static boolean mPendingEnteringForeground = false;
    private static boolean mPendingEnteringBackground = false;

    static {
        // The library loads when the class loads, before any native method can run; if it fails,
        // class loading fails.
        System.loadLibrary("valtenor_sdk");
    }

    // endregion END PROPERTIES
}
