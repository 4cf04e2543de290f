package com.valtenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Identifiers of this installation, the device and the current session. The installation id is
 * made once and kept in the SDK's preferences; the app may set its own device identifier.
 */
class DeviceIdentifier {
    private static final String INSTALLATION_ID_KEY = "ValteNorSDK_INSTALLATION_ID";
    private static final String DEVICE_IDENTIFIER_KEY = "ValteNorSDK_DEVICE_IDENTIFIER";
    private final String sessionUUID = UUID.randomUUID().toString();

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Null without a context. */
    public synchronized String getInstallationIdentifier(Context context) {
        if (context == null) {
            return null;
        }
        String id = getPreferences(context).getString(INSTALLATION_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            getPreferences(context).edit().putString(INSTALLATION_ID_KEY, id).commit();
        }
        return id;
    }

    /** The identifier the app set, or else the installation id. */
    public String getDeviceUUID(Context context) {
        String id = context != null ? getPreferences(context).getString(DEVICE_IDENTIFIER_KEY, null) : null;
        return id != null ? id : getInstallationIdentifier(context);
    }

    public void setDeviceIdentifier(Context context, String uuid) {
        getPreferences(context).edit().putString(DEVICE_IDENTIFIER_KEY, uuid).commit();
    }

    /** New for each SDK run. */
    public String getSessionUUID() {
        return sessionUUID;
    }

    /** Cache states are kept per app token, so another token starts from scratch. */
    public String getBaseSiteID() {
        return ServiceRegistry.getInstance().getSettingsStore().getAppId();
    }

    public String getCacheKey() {
        return getBaseSiteID();
    }
}
