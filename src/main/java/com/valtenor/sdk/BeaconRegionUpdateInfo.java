package com.valtenor.sdk;

import java.util.List;

/** Beacon regions an API request returned, with its HTTP status. */
class BeaconRegionUpdateInfo {
    private int version;
    private List<BCBeaconRegion> beacons;

    public int getVersion() { return version; }

    public void setVersion(int version) { this.version = version; }

    public List<BCBeaconRegion> getBeacons() { return beacons; }

    public void setBeacons(List<BCBeaconRegion> beacons) { this.beacons = beacons; }
}
