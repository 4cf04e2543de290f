/*
 * A process-wide registry that holds one instance per service class. getService looks the class up
 * in a map under the map's lock and, on a miss, creates an instance with its no-argument
 * constructor and stores it. The named getters all delegate to getService, so they share those
 * instances. clear empties the map so the next lookup creates fresh instances.
 */
package com.valtenor.sdk;

import java.util.HashMap;
import java.util.Map;

class ServiceRegistry {

    private Map<Object,Object> instances = new HashMap<>();

    /**
     * The holder class is not initialized until the first getInstance call, and the JVM makes that
     * initialization happen once across threads.
     */
    private static class Holder {
        static final ServiceRegistry INSTANCE = new ServiceRegistry();
    }

    public static ServiceRegistry getInstance() {
        return Holder.INSTANCE;
    }

    public void clear() {
        // Callers that already hold a service keep their old object. Only later lookups get new
        // instances.
        synchronized (instances) {
            instances.clear();
        }
    }

    public BeaconCacheManager getApiClient() {
        return getService(BeaconCacheManager.class);
    }

    public SiteCacheManager getBeaconCache() {
        return getService(SiteCacheManager.class);
    }

    public DeviceIdentifier getSiteCache() {
        return getService(DeviceIdentifier.class);
    }

    public LocationClient getLocationClient() {
        return getService(LocationClient.class);
    }

    public RequestHeaders getLocationSyncer() {
        RequestHeaders headers = getService(RequestHeaders.class);
        // Each call writes the current API base URL from the settings store onto the shared
        // headers object.
        headers.setBaseUrl(getSettingsStore().getApiBaseUrl());
        return headers;
    }

    public UploadOperationManager getSessionManager() {
        return getService(UploadOperationManager.class);
    }

    public DownloadOperationManager getLocationStore() {
        return getService(DownloadOperationManager.class);
    }

    public BCAccountManager getAccountManager() {
        return getService(BCAccountManager.class);
    }

    public SdkConfigurator getSettingsStore() {
        return getService(SdkConfigurator.class);
    }

    public VisitTracker getBeaconStore() {
        return getService(VisitTracker.class);
    }

    public BCBeaconRegionManager getBeaconRegionManager() {
        return getService(BCBeaconRegionManager.class);
    }

    public LocalStorageManager getEventQueue() {
        return getService(LocalStorageManager.class);
    }

    public BCSharedPreferencesManager getSharedPreferencesManager() {
        return getService(BCSharedPreferencesManager.class);
    }

    public ExitMonitor getScanManager() {
        return getService(ExitMonitor.class);
    }

    public <T> T getService(Class<T> serviceClass) {
        synchronized (instances) {
            Object service = instances.get(serviceClass);
            if (service == null) {
                try {
                    // The new instance is built while the lock is held. A service constructor that
                    // calls getService again, as LocationClient's does, re-enters the same
                    // monitor, which Java allows.
                    service = serviceClass.newInstance();
                    instances.put(serviceClass, service);
                } catch (InstantiationException e) {
                    // When construction fails, the error is printed and null is returned without
                    // being stored, so the next lookup tries again.
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            // The map is keyed by the class object, so a stored value is always an instance of the
            // requested type.
            return (T) service;
        }
    }

    /**
     * The only instance is the one created by the holder.
     */
    private ServiceRegistry() {
        //hide constructor to prevent other instances of this class from existing
    }
}
