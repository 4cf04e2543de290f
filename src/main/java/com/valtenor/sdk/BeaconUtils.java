/*
 * Matches scanned beacons against regions, turns signal strength into distance and proximity
 * bands, builds string keys for beacon identities and maps numeric advertisement types to enum
 * values. generalMatcher checks proximity UUID, major and minor, with unset region fields acting
 * as wildcards, while eddystoneMatcher checks only the Eddystone namespace.
 */
package com.valtenor.sdk;

class BeaconUtils {

    /**
     * Strategy for deciding whether a beacon belongs to a region, so callers can pick
     * UUID/major/minor or Eddystone namespace matching.
     */
    interface RegionMatcher{
        public boolean matches(BCBeaconInternal beacon, BCBeaconRegion region);
    }

    public static RegionMatcher generalMatcher = new RegionMatcher() {
        @Override
        public boolean matches(BCBeaconInternal beacon, BCBeaconRegion region) {
            return matchesBeacon(beacon,region);
        }
    };

    /**
     * Unlike generalMatcher, a blank region namespace matches nothing; the namespace comparison
     * ignores case.
     */
    public static RegionMatcher eddystoneMatcher = new RegionMatcher() {
        @Override
        public boolean matches(BCBeaconInternal beacon, BCBeaconRegion region) {

            if (region == null || beacon == null) {
                return false;
            }

            if (beacon.getEddystone() == null) {
                return false;
            }

            if (StringUtils.isBlank(region.getNamespaceID())) {
                return false;
            }

            if (beacon.getEddystone().getNamespaceID() == null) {
                return false;
            }

            if (!beacon.getEddystone().getNamespaceID().equalsIgnoreCase(region.getNamespaceID())) {
                return false;
            }

            return true;

        }
    };



    /**
     * Every region field that is set must equal the beacon's, so a region with all three unset
     * matches every beacon; neither argument may be null.
     */
    private static boolean matchesBeacon(BCBeacon beacon, BCBeaconRegion region) {
        if (!StringUtils.isBlank(region.getProximityUUIDString())) {
            if (StringUtils.isBlank(beacon.getProximityUUIDString()) ||
                    !beacon.getProximityUUIDString().equalsIgnoreCase(region.getProximityUUIDString())) {
                return false;
            }
        }

        if (region.getMajor() != null) {
            if (beacon.getMajor() == null || !beacon.getMajor().equals(region.getMajor())) {
                return false;
            }
        }

        if (region.getMinor() != null) {
            if (beacon.getMinor() == null || !beacon.getMinor().equals(region.getMinor())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Computes 10^((txPower - rssi) / 20). For example, rssi -79 with txPower -59 gives 10^1 = 10,
     * and rssi equal to txPower gives 1.
     */
    public static double rssiToDistance(int rssi, int txPower) {
        float ratio = rssi - txPower;
        ratio = ratio / (-10.0f * 2.0f);
        return Math.pow(10.0f, ratio);
    }

    /**
     * Bands are (0, 0.5) immediate, [0.5, 3) near and above 3 far; a distance of exactly 3, zero,
     * a negative value or NaN falls to unknown.
     */
    public static BCBeacon.BCProximity toProximity(double distance)  {
        if (distance > 0 && distance < 0.5) {
            return BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE;
        } else if (distance >= 0.5 && distance < 3) {
            return BCBeacon.BCProximity.BC_PROXIMITY_NEAR;
        } else if (distance > 3){
            return BCBeacon.BCProximity.BC_PROXIMITY_FAR;
        } else {
            return BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN;
        }
    }

    /**
     * Returns null for a blank UUID. (u, 1, 2) gives "u:1:2" and (u, 1, null) gives "u:1"; a minor
     * without a major is dropped, leaving just u.
     */
    public static String buildKey(String pUUID, Integer major, Integer minor) {

        if (StringUtils.isBlank(pUUID)) {
            return null;
        }

        if (major != null && minor != null) {
            return pUUID + ":" + major + ":" + minor;
        } else if (major != null) {
            return pUUID + ":" + major;
        } else {
            return pUUID + "";
        }
    }

    /**
     * 0, and any value outside 1 to 9, maps to UNKNOWN.
     */
    public static BCBeaconUpdates.BCBeaconAdType  toAdType(int adType) {

        if (adType == 0) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
        } else if (adType == 1) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SPHYNX_1;
        } else if (adType == 2) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2;
        } else if (adType == 3) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_3;
        } else if (adType == 4) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_1;
        } else if (adType == 5) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_4;
        } else if (adType == 6) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_2;
        } else if (adType == 7) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_1;
        } else if (adType == 8) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_DATA_2;
        } else if (adType == 9) {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_ENCRYPED_STATUS;
        } else {
            return BCBeaconUpdates.BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
        }
    }
}
