package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The beacon regions to monitor, by identifier: those of the app token, loaded from the API, and
 * those the app adds. Listeners hear of every change.
 */
class BCBeaconRegionManager {
    private final Map<String, BCBeaconRegion> regions = new ConcurrentHashMap<>();
    private final List<BeaconListener> listeners = new CopyOnWriteArrayList<>();

    public void initialize() {
        restart();
    }

    /** Loads the app token's regions again. */
    public void restart() {
        String appToken = ServiceRegistry.getInstance().getSettingsStore().getAppId();
        if (!StringUtils.isBlank(appToken)) {
            ServiceRegistry.getInstance().getLocationStore().queueCacheBeaconRegion(appToken);
        }
    }

    public void addListener(BeaconListener listener) {
        listeners.add(listener);
    }

    public List<BCBeaconRegion> getBeaconRegions() {
        return new ArrayList<>(regions.values());
    }

    /** Upper-case proximity UUIDs of all regions, in a new set. */
    public Set<String> getProximityUUIDs() {
        Set<String> uuids = new HashSet<>();
        for (BCBeaconRegion region : regions.values()) {
            if (region.getProximityUUIDString() != null) {
                uuids.add(region.getProximityUUIDString().toUpperCase(Locale.US));
            }
        }
        return uuids;
    }

    public void addBeaconRegion(BCBeaconRegion region, boolean notify) {
        regions.put(region.getIdentifier(), region);
        if (notify) {
            notifyListeners();
        }
    }

    public void removeBeaconRegion(BCBeaconRegion region, boolean notify) {
        if (regions.remove(region.getIdentifier()) != null && notify) {
            notifyListeners();
        }
    }

    public void clearRegions() {
        regions.clear();
        notifyListeners();
    }

    /** A successful load replaces the API's regions; the app's own regions stay. */
    public void updateBeaconRegions(BeaconRegionUpdateInfo info) {
        if (info.getVersion() != 200 || info.getBeacons() == null) {
            return;
        }
        for (BCBeaconRegion region : getBeaconRegions()) {
            if (!Boolean.TRUE.equals(region.isAppManaged())) {
                regions.remove(region.getIdentifier());
            }
        }
        for (BCBeaconRegion region : info.getBeacons()) {
            regions.put(region.getIdentifier(), region);
        }
        notifyListeners();
    }

    private void notifyListeners() {
        for (BeaconListener listener : listeners) {
            listener.onDidChangeBeaconRegionCache();
        }
    }
}
