/*
 * Keeps the API base URL and one shared header map for the SDK's requests, and hands that map to
 * each new ClientResource. setApiKey or setCredentials stores a token and fills in Authorization,
 * version, installation and User-Agent headers. The base URL is read from the settings store at
 * construction and read again whenever the store reports a config change. Token, URL and headers
 * each have their own lock. createClient passes the same map object, so later header changes or
 * clearHeaders also affect clients created earlier.
 */
package com.valtenor.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

class RequestHeaders implements SdkConfigurator.ConfigListener {

    private String baseUrl;
    private Map<String, String> headers;
    private String token;

    private final Object tokenLock = new Object();
    private final Object urlLock = new Object();
    private final Object headersLock = new Object();

    public RequestHeaders() {
        // Registering as a listener is what lets onConfigChanged keep the base URL current.
        setBaseUrl(ServiceRegistry.getInstance().getSettingsStore().getApiBaseUrl());
        ServiceRegistry.getInstance().getSettingsStore().addListener(this);
    }

    private void storeToken(String token) {
        synchronized (tokenLock) {
            this.token = token;
        }
    }

    private void buildHeaders(String authString) {
        synchronized (headersLock) {
            // The value is "ValteNor " plus unwrapped Base64 of authString. For example, "a:b:c"
            // becomes "ValteNor YTpiOmM=".
            String authValue = "ValteNor " + new String(Base64.encode(authString.getBytes(), Base64.NO_WRAP));
            // The map is created once and then updated in place, so clients already holding it see
            // the new values.
            if (headers == null)
                headers = new HashMap<>();
            headers.put("Authorization", authValue);
            headers.put("X-Api-Version", "3");
            headers.put("X-BC-InstallationID", getInstallationId());
            headers.put("X-BC-SDKVersion", "2.0.7");

            // When addUserAgent returns early, any User-Agent value from an earlier build stays in
            // the map.
            addUserAgent();
        }
    }

    /**
     * This runs under headersLock from buildHeaders and gives e.g. "<http.agent> pkg/1.2
     * (ValteNorSDK 2.0.7)". It is skipped when the system agent is blank, no service context
     * exists or the package info can't be read.
     */
    private void addUserAgent() {
        String userAgent = System.getProperty("http.agent");
        if (StringUtils.isBlank(userAgent))
            return;

        Context context = ValteNorSDKService.getServiceContext();
        if (context == null)
            return;

        String packageName = context.getPackageName();
        PackageInfo packageInfo;
        String versionCode = "";
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo == null)
                return;
            // The version name is the value that appears after the slash in the agent string.
            versionCode = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        userAgent += " " + packageName + "/" + versionCode;
        userAgent += " (ValteNorSDK 2.0.7)";

        headers.put("User-Agent", userAgent);
    }

    public String getBaseUrl() {
        synchronized (urlLock) {
            return baseUrl;
        }
    }

    public ClientResource createClient() {
        synchronized (headersLock) {
            ClientResource ret = new ClientResource();
            // The client gets a reference to this map, not a snapshot.
            ret.setHeaders(headers);
            return ret;
        }
    }

    @Override
    public void onConfigChanged() {
        setBaseUrl(ServiceRegistry.getInstance().getSettingsStore().getApiBaseUrl());
    }

    public void setBaseUrl(String baseUrl) {
        synchronized (urlLock) {
            while (baseUrl != null && baseUrl.endsWith("/"))
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            this.baseUrl = baseUrl;
        }
    }

    public void clearHeaders() {
        synchronized (headersLock) {
            // Clearing keeps the same map object, so existing clients send only the default
            // Content-Type until headers are rebuilt.
            if (headers != null)
                headers.clear();
        }
    }

    public void setApiKey(String apiKey) {
        storeToken(apiKey);
        buildHeaders(apiKey);
    }

    public void setCredentials(String clientId, String password, String apiKey) {
        // Only the client id is stored as the token, while Authorization encodes
        // "clientId:password:apiKey".
        storeToken(clientId);
        buildHeaders(clientId + ":" + password + ":" + apiKey);
    }

    private String getInstallationId() {
        return ServiceRegistry.getInstance().getSiteCache().getInstallationIdentifier(ValteNorSDKService.getServiceContext());
    }
}
