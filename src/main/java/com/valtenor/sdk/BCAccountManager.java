/*
 * Keeps the SDK's account state: the verified app, its token verification status, the signed-in
 * person and lookup lists loaded from the cloud. Each cloud call builds a GetObjectsOperation with
 * a type and path, and its callback stores the result in fields read by the public getters. App
 * verification runs a network check and also keeps an encrypted copy of the verified app in
 * SharedPreferences, which attemptAppRestoreAndVerifyWithToken can restore when the token's hash
 * matches. Credential verification needs the service context, so a call made before the service
 * starts is deferred until onDidStartService fires.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.valtenor.sdk.ValteNorSDK.BCAppTokenVerificationStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * The BCAccountManager class provides central manager for the ValteNor sign
 * in and persistence of cloud-based assets attached to beacon instances.
 */
public class BCAccountManager  {
    /**
     * Log tag passed to every LogHelper.Logger.trace call in this class.
     */
    protected static final String TAG = "BCAccountManager";

    // restore cached data
    private static final String BC_CACHED_DATA_APP_VERIFIED_APP = "BC_CACHED_DATA_APP_VERIFIED_APP";

    /**
     * Credentials are only stored and returned by their setters and getters here; nothing in this
     * class sends them.
     */
    private String mAppToken;
    private String mPassword;
    private String mUserName;
    /**
     * Lookup lists are null until their load succeeds, and each one is replaced as a whole by its
     * synchronized setter from an operation callback.
     */
    private volatile List<BCBeaconLoudness> mBeaconLoudnesses;
    private volatile List<BCBeaconMode> mBeaconModes;
    private volatile List<BCPlatformType> mPlatformTypes;
    private volatile List<BCSiteAccessType> mSiteAccessTypes;
    private volatile List<BCTargetSpeed> mTargetSpeeds;
    /**
     * Set from a network verification or from a restored cache whose verification code matched the
     * token.
     */
    private BCAppInternal mVerifiedApp;
    private BCPerson mLoggedInPerson;
    /**
     * Holds the callback from a verifyCredentials call made before the service context existed, so
     * onDidStartService can replay it.
     */
    private BCAccountManagerCallback mVerifyCredentialsCallback;

    // resumes a pending credential verification once the service has started
    private final IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            LogHelper.Logger.trace(TAG, "onDidStartService");
            // Runs the deferred verification only if verifyCredentials stored a callback while
            // waiting for the service.
            if (mVerifyCredentialsCallback != null) {
                BCAccountManager.this.doOperationForVerifyingCredentials(mVerifyCredentialsCallback);
            }
        }

        // The other service events are ignored; this listener exists only to resume credential
        // verification.
        @Override
        public void onDidStopService() {
        }

        @Override
        public void onScanStart(String serviceName, long timeScanStarted) {
        }

        @Override
        public void onScanStop(String serviceName, long timeScanStopped) {
        }

        @Override
        public void onDidFailWithError(BCError error) {
        }

        @Override
        public void onScanResult(String scanResult) {
        }
    };

    /**
     * Requests account/verifycredentials and, on success, stores the returned person before
     * notifying the caller, then refreshes the platform and site access type lists. On failure the
     * current logged-in person is left unchanged and only the error is passed on.
     */
    private void doOperationForVerifyingCredentials(final BCAccountManagerCallback verifyCallback) {
        GetObjectsOperation getObjectsOperation = new GetObjectsOperation();
        getObjectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_CREDENTIALS);
        getObjectsOperation.setPath("account/verifycredentials");
        getObjectsOperation.execute(new OperationCallback() {
            @Override
            public void onProgress(BCOperation operation, Bundle resultData) {
            }

            @Override
            public void onSuccess(BCOperation operation, Bundle resultData) {
                BCPerson person = resultData.getParcelable("ValteNorSDK_PERSON");
                // The person is set before the callback runs, so getLoggedInPerson and isLoggedIn
                // already reflect the new sign-in inside onDidLogInPerson.
                setLoggedInPerson(person);

                if (verifyCallback != null) {
                    verifyCallback.onDidLogInPerson(person);
                }

                // Lookup reload starts only after the caller has been told about the sign-in.
                reloadLookupModels();
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
                LogHelper.Logger.trace(TAG, "Response operation failed with error %s.", error.toString());

                if (verifyCallback != null) {
                    verifyCallback.onDidFailWithError(error);
                }
            }
        });
    }

    /**
     * The instance is supplied by ServiceRegistry and is not created here, so every caller shares
     * that registry's manager.
     */
    public static BCAccountManager getInstance() { return ServiceRegistry.getInstance().getAccountManager(); }

    /**
     * Reads the cached entry from the SharedPreferences file named after the package (mode 0,
     * private), decrypts it and maps the JSON to BCAppInternal. Any exception from decrypting,
     * parsing or mapping is logged and turned into null, so a bad entry looks the same as no
     * entry.
     */
    private BCAppInternal restoreCachedApp() {
        Context serviceContext = ValteNorSDKService.getServiceContext();
        // Without a service context there is no storage to read, and the caller treats this null
        // as a missing cache.
        if (serviceContext == null) {
            LogHelper.Logger.trace(TAG, "restoreAppVerificationStatus-service is null");
            return null;
        }

        SharedPreferences appPersistentData = serviceContext.getSharedPreferences(serviceContext.getPackageName(), 0);
        String cachedAppStored = appPersistentData.getString(BC_CACHED_DATA_APP_VERIFIED_APP, null);
        try {
            cachedAppStored = SecurityUtils.decrypt(cachedAppStored);
            JsonElement jsonAppElement = new JsonParser().parse(cachedAppStored);
            return GsonProvider.getGson().fromJson(jsonAppElement, BCAppInternal.class);
        } catch (Exception e) {
            LogHelper.Logger.trace(TAG, "restore bcapp fail. %s", e);
        }

        return null;
    }

    /**
     * Serializes the app to JSON with the shared Gson instance, passes it through
     * SecurityUtils.encrypt and stores it under the cache key that restoreCachedApp reads back.
     */
    private void saveCachedApp(final BCAppInternal app) {
        Context serviceContext = ValteNorSDKService.getServiceContext();
        if (serviceContext == null) {
            LogHelper.Logger.trace(TAG, "saveCachedApp - service is null");
            return;
        }

        SharedPreferences appPersistentData = serviceContext.getSharedPreferences(serviceContext.getPackageName(), 0);
        SharedPreferences.Editor editor = appPersistentData.edit();
        // persist app to cache
        String appToCache = GsonProvider.getGson().toJson(app, BCAppInternal.class);
        editor.putString(BC_CACHED_DATA_APP_VERIFIED_APP, SecurityUtils.encrypt(appToCache));
        // commit writes synchronously on the calling thread, so the entry is on disk before the
        // success callback continues.
        editor.commit();
        LogHelper.Logger.trace(TAG, "saveCachedApp - saved");
    }

    private void setAppTokenStatus(BCAppTokenVerificationStatus status) {
        // Only writer of mAppTokenStatus.
        mAppTokenStatus = status;
    }

    /**
     * Lookup setters and getters synchronize on this manager and the fields are volatile, so a
     * list stored by a callback is visible to readers on other threads.
     */
    private synchronized void setBeaconLoudnesses(List<BCBeaconLoudness> beaconLoudnesses) {
        mBeaconLoudnesses = beaconLoudnesses;
    }

    private synchronized void setBeaconModes(List<BCBeaconMode> beaconModes) {
        mBeaconModes = beaconModes;
    }

    private void setLoggedInPerson(BCPerson person) {
        mLoggedInPerson = person;
    }

    private synchronized void setPlatformTypes(List<BCPlatformType> platformTypes) {
        mPlatformTypes = platformTypes;
    }

    private synchronized void setSiteAccessTypes(List<BCSiteAccessType> siteAccessTypes) {
        mSiteAccessTypes = siteAccessTypes;
    }

    private synchronized void setTargetSpeeds(List<BCTargetSpeed> targetSpeeds) {
        mTargetSpeeds = targetSpeeds;
    }

    private void setVerifiedApp(BCAppInternal app) {
        mVerifiedApp = app;
    }

    /**
     * Null until attemptAppRestoreAndVerifyWithToken finds a matching cache or verifyAppWithToken
     * runs.
     */
    private BCAppTokenVerificationStatus mAppTokenStatus;

    public BCAppTokenVerificationStatus getAppTokenStatus() {
        return mAppTokenStatus;
    }

    // Attempt to restore app using cached data
    public void attemptAppRestoreAndVerifyWithToken(String appToken) {
        // A blank token returns at once, leaving the cache, the in-memory app and the status
        // untouched.
        if (StringUtils.isBlank(appToken)) {
            return;
        }

        BCAppInternal restoredApp = restoreCachedApp();

        // The cache is accepted only when its stored verification code equals, ignoring case,
        // SecurityUtils.sha256Hex of this token. A missing entry, a missing code or a cache
        // written under another token deletes the entry and leaves the status unchanged.
        if (restoredApp == null || restoredApp.getVerificationCode() == null ||
                !restoredApp.getVerificationCode().equalsIgnoreCase(SecurityUtils.sha256Hex(appToken))) {
            clearCachedApp();
        } else {
            // When an app is already held, its properties are updated in place rather than
            // replaced, so references earlier obtained from getVerifiedApp stay the same object.
            if (getVerifiedApp() == null) {
                setVerifiedApp(restoredApp);
            } else {
                getVerifiedApp().copyApiPropertiesFromApp(restoredApp);
            }
            setAppTokenStatus(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
        }
    }

    /**
     * Deletes only the cache key and does nothing without a service context; the in-memory
     * verified app is not touched.
     */
    public void clearCachedApp() {
        Context serviceContext = ValteNorSDKService.getServiceContext();
        if (serviceContext == null) {
            LogHelper.Logger.trace(TAG, "clearCacheApp - service is null");
            return;
        }

        SharedPreferences appPersistentData = serviceContext.getSharedPreferences(serviceContext.getPackageName(), 0);
        SharedPreferences.Editor editor = appPersistentData.edit();
        editor.remove(BC_CACHED_DATA_APP_VERIFIED_APP);
        editor.commit();
        LogHelper.Logger.trace(TAG, "clearCacheApp - cleared");
    }

    public String getAppToken() {
        return mAppToken;
    }

    /**
     * Returns the stored list itself, not a copy, or null before a successful load.
     */
    public synchronized List<BCBeaconLoudness> getBeaconLoudnesses() {
        return mBeaconLoudnesses;
    }

    public synchronized List<BCBeaconMode> getBeaconModes() {
        return mBeaconModes;
    }

    public BCPerson getLoggedInPerson() {
        return mLoggedInPerson;
    }

    public String getPassword() {
        return mPassword;
    }

    public synchronized List<BCPlatformType> getPlatformTypes() {
        return mPlatformTypes;
    }

    public synchronized List<BCSiteAccessType> getSiteAccessTypes() {
        return mSiteAccessTypes;
    }

    public synchronized List<BCTargetSpeed> getTargetSpeeds() {
        return mTargetSpeeds;
    }

    public String getUserName() {
        return mUserName;
    }

    public BCApp getVerifiedApp() {
        return mVerifiedApp;
    }

    /**
     * True only after a credential verification returned a non-null person, and false again after
     * logOff.
     */
    public boolean isLoggedIn() {
        return mLoggedInPerson != null;
    }

    /**
     * Use the method to manually load in the beacon Loudnesses from
     * the cloud.
     */
    public void loadBeaconLoudnesses() {
        GetObjectsOperation getObjectsOperation = new GetObjectsOperation();
        getObjectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_LOUDNESSES);
        getObjectsOperation.setPath("beaconloudnesses");
        getObjectsOperation.execute(new OperationCallback() {
            @Override
            public void onProgress(BCOperation operation, Bundle resultData) {
            }

            @Override
            public void onSuccess(BCOperation operation, Bundle resultData) {
                // Bundle.getParcelableArrayList returns null when the key is absent, and that null
                // would replace a previously loaded list.
                ArrayList<BCBeaconLoudness> beaconLoudnessesList = resultData.getParcelableArrayList("ValteNorSDK_BEACON_LOUDNESSES");
                setBeaconLoudnesses(beaconLoudnessesList);
            }

            // Failures are ignored, so the last successfully loaded list stays in place.
            @Override
            public void onFailure(BCOperation operation, BCError error) {
            }
        });
    }

    /**
     * Use the method to manually load in the beacon Modes from the cloud.
     */
    public void loadBeaconModes() {
        GetObjectsOperation getObjectsOperation = new GetObjectsOperation();
        getObjectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_MODES);
        getObjectsOperation.setPath("beaconmodes");
        getObjectsOperation.execute(new OperationCallback() {
            @Override
            public void onProgress(BCOperation operation, Bundle resultData) {
            }

            @Override
            public void onSuccess(BCOperation operation, Bundle resultData) {
                // Stored under the same pattern as the loudness list; a failed load keeps the
                // previous modes.
                ArrayList<BCBeaconMode> beaconModeList = resultData.getParcelableArrayList("ValteNorSDK_BEACON_MODES");
                setBeaconModes(beaconModeList);
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
            }
        });
    }

    /**
     * Use to manually load or refresh in the information regarding a beacon
     * instance.
     * @param beaconID unique identifier of the beacon.
     * @param majorVersion version value sent with the request.
     */
    public void loadBeaconWithBeaconID(String beaconID, int majorVersion) {
        GetObjectsOperation getObjectsOperation = new GetObjectsOperation();
        getObjectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACON_WITH_BEACON_ID);
        // The ID is joined into the path as given; for example beaconID "b1" with majorVersion 2
        // gives path "beacons/b1" and params {version="2"}.
        getObjectsOperation.setPath("beacons/" + beaconID);
        Map<String, String> params = new HashMap<>();
        params.put("version", String.valueOf(majorVersion));
        getObjectsOperation.setParams(params);
        getObjectsOperation.execute(new OperationCallback() {
            @Override
            public void onProgress(BCOperation operation, Bundle resultData) {
            }

            @Override
            public void onSuccess(BCOperation operation, Bundle resultData) {
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
            }
        });
    }

    /**
     * Use to manually load in the platform types from the cloud.
     */
    public void loadPlatformTypes() {
        GetObjectsOperation getObjectsOperation = new GetObjectsOperation();
        getObjectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_PLATFORM_TYPES);
        getObjectsOperation.setPath("platformtypes");
        getObjectsOperation.execute(new OperationCallback() {
            @Override
            public void onProgress(BCOperation operation, Bundle resultData) {
            }

            @Override
            public void onSuccess(BCOperation operation, Bundle resultData) {
                // Replaces the platform types; this load also runs after each successful
                // credential verification through reloadLookupModels.
                ArrayList<BCPlatformType> platformTypes = resultData.getParcelableArrayList("ValteNorSDK_PLATFORM_TYPES");
                setPlatformTypes(platformTypes);
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
            }
        });
    }

    /**
     * Use to manually load in the site access types from the cloud.
     */
    public void loadSiteAccessTypes() {
        GetObjectsOperation getObjectsOperation = new GetObjectsOperation();
        getObjectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITE_ACCESS_TYPES);
        getObjectsOperation.setPath("siteaccesstypes");
        getObjectsOperation.execute(new OperationCallback() {
            @Override
            public void onProgress(BCOperation operation, Bundle resultData) {
            }

            @Override
            public void onSuccess(BCOperation operation, Bundle resultData) {
                // Replaces the site access types; this load also runs through reloadLookupModels.
                ArrayList<BCSiteAccessType> siteAccessTypes = resultData.getParcelableArrayList("ValteNorSDK_SITE_ACCESS_TYPES");
                setSiteAccessTypes(siteAccessTypes);
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
            }
        });
    }

    /**
     * Use to manually load in the target speeds from the cloud.
     */
    public void loadTargetSpeeds() {
        GetObjectsOperation getObjectsOperation = new GetObjectsOperation();
        getObjectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TARGET_SPEEDS);
        getObjectsOperation.setPath("targetspeeds");
        getObjectsOperation.execute(new OperationCallback() {
            @Override
            public void onProgress(BCOperation operation, Bundle resultData) {
            }

            @Override
            public void onSuccess(BCOperation operation, Bundle resultData) {
                // Target speeds are refreshed only by calling this method, since
                // reloadLookupModels does not include them.
                ArrayList<BCTargetSpeed> targetSpeeds = resultData.getParcelableArrayList("ValteNorSDK_TARGET_SPEEDS");
                setTargetSpeeds(targetSpeeds);
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
            }
        });
    }

    /**
     * Use to log off the signed-in person.
     * @param accountCallback return status callback object.
     */
    public void logOff(BCAccountManagerCallback accountCallback) {
        LogHelper.Logger.trace(TAG, "logOff");
        // Sign-off is local only: the person is dropped and the location syncer's headers cleared,
        // with no cloud call, and the callback runs synchronously.
        mLoggedInPerson = null;
        ServiceRegistry.getInstance().getLocationSyncer().clearHeaders();
        if (accountCallback != null) {
            accountCallback.onDidLogOff();
        }
    }

    /**
     * Reloads the platform types and site access types from the cloud
     * without notification of the results.
     */
    public void reloadLookupModels() {
        // Starts both loads without waiting for either; beacon loudnesses, beacon modes and target
        // speeds are not refreshed here.
        loadPlatformTypes();
        loadSiteAccessTypes();
    }

    /**
     * Set app token for SDK operations.
     * @param appToken Unique credential for the SDK operations.
     */
    public void setAppToken(String appToken) {
        mAppToken = appToken;
    }

    /**
     * @param password Credential to log in the user to this app.
     */
    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * @param userName Credential to log in the user to this app.
     */
    public void setUserName(String userName) {
        mUserName = userName;
    }

    /**
     * Use to verify the your app and load in the app's cloud data.
     * @param appToken token identifying this app at the cloud service.
     * @param accountCallback return called callback with status and BCApp.
     */
    public void verifyAppWithToken(String appToken, final BCAccountManagerCallback accountCallback) {
        LogHelper.Logger.trace(TAG, "verifyAppWithToken");
        // Sets a provisional status before the network call: VERIFIED if the held app's stored
        // code matches this token's hash, otherwise NOT_VERIFIED. The request below then sets the
        // final status.
        if (getVerifiedApp() != null && getVerifiedApp().getVerificationCode() != null &&
                getVerifiedApp().getVerificationCode().equalsIgnoreCase(SecurityUtils.sha256Hex(appToken))) {
            setAppTokenStatus(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
        } else {
            setAppTokenStatus(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
        }

        GetObjectsOperation getObjectsOperation = new GetObjectsOperation();
        getObjectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_VERIFY_APP_WITH_TOKEN);
        getObjectsOperation.setPath("apps/" + appToken);
        getObjectsOperation.execute(new OperationCallback() {
            @Override
            public void onProgress(BCOperation operation, Bundle resultData) {
            }

            @Override
            public void onSuccess(BCOperation operation, Bundle resultData) {
                LogHelper.Logger.trace(TAG, "Operation succeeded for %s.", operation.getOperationType());
                BCAppInternal app = resultData.getParcelable("ValteNorSDK_APP");

                // Storing the token hash lets a later restore or verification with the same token
                // match this app without a network call.
                app.setVerificationCode(SecurityUtils.sha256Hex(appToken));
                app.setVerifiedAt(new Date());

                setVerifiedApp(app);
                setAppTokenStatus(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED);
                // Saved after the code and timestamp are set, so the cached copy carries both for
                // attemptAppRestoreAndVerifyWithToken.
                saveCachedApp(app);

                // update settings
                ServiceRegistry.getInstance().getSettingsStore().updateOptions(app.getRemoteOptions());

                if (accountCallback != null) {
                    accountCallback.onDidVerifyApp(getVerifiedApp());
                }
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
                LogHelper.Logger.trace(TAG, "Operation failed with error %s.", error.toString());
                // A 401 marks the token INVALID and flags the service; any other status, e.g. 500,
                // gives NOT_VERIFIED. The in-memory verified app is kept in both cases.
                if (error.getStatusCode() == 401) {
                    setAppTokenStatus(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID);
                    ValteNorSDKService.setAppTokenInvalid(true);
                } else {
                    setAppTokenStatus(BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_VERIFIED);
                }
                // The cache is removed on every failure, so a later restore finds nothing even
                // after a non-401 error.
                clearCachedApp();
                if (accountCallback != null) {
                    accountCallback.onDidFailWithError(error);
                }
            }
        });
    }

    /**
     * Use to verify the BCPerson.
     * @param verifyCredentialsCallback return callback with BCPerson data.
     */
    public void verifyCredentials(final BCAccountManagerCallback verifyCredentialsCallback) {
        LogHelper.Logger.trace(TAG, "verifyCredentials");
        // Without a service context the callback is stored and a service listener is registered
        // under this class's name; verification then runs from onDidStartService instead of now.
        if (ValteNorSDKService.getServiceContext() == null) {
            LogHelper.Logger.trace(TAG, "waiting for valtenor sdk service to start");
            mVerifyCredentialsCallback = verifyCredentialsCallback;
            ValteNorSDKService.registerServiceCallback(this.getClass().getName(), mValteNorSDKServiceCallback);
            return;
        }

        doOperationForVerifyingCredentials(verifyCredentialsCallback);
    }
}
