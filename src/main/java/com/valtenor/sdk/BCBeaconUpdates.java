/*
 * Keeps the state of one beacon: its settings, discovery times, sync and verification status, and
 * the newest parsed advertisement for each advertisement type. Each scalar field has its own lock
 * object, so single reads and writes are synchronized but no group of fields changes as one unit.
 * Every setAdData call does three things: it sends block-data segments into reassembly, stores a
 * copy of the ad under its type key, and runs sequence-number verification, which can move the
 * beacon into a detected-attack state that does not clear itself. Queries read the newest stored
 * ad among a priority list of types, chosen by timestamp. The update checks compare the firmware
 * version and settings read from ads with the local values, and the download methods build request
 * paths for operations that report through callbacks.
 */
package com.valtenor.sdk;

import android.net.Uri;

import com.valtenor.sdk.LogHelper.Logger;
import com.valtenor.sdk.BCBeacon.BCVerificationStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Extends BCBeaconApi; the download methods use getBeaconID and the callback fields
 * mBeaconCallback and mOperationCallback, which this class inherits and does not declare.
 */
class BCBeaconUpdates extends BCBeaconApi {
    private final static String TAG = "BCBeaconUpdates";

    /**
     * Settings and discovery state of the beacon. Each volatile field below is paired with its own
     * lock object, so callers must not assume two fields were read from the same moment.
     */
    protected volatile String proximityUUID;
    protected volatile Integer major;
    protected volatile Integer minor;
    protected volatile BCBeaconLoudness beaconLoudness;
    protected volatile BCTargetSpeed targetSpeed;
    protected volatile String modelNumber;
    protected volatile String latestFirmwareVersion;
    protected volatile String firmwareVersion;
    protected volatile String version;
    protected volatile String peripheralIdentifier;
    protected volatile BCBeacon.BCSyncStatus syncStatus;
    protected volatile boolean upgradableOTA;
    protected volatile Integer privacyDuration;
    protected volatile Integer lastKnownBatteryLevel;
    protected volatile Date firstDiscoveredAt;
    protected volatile Date lastDiscoveredAt;
    protected volatile Date verifiedAt;
    protected volatile Date needsToRediscoverAt;
    /**
     * Starts as NOT_VERIFIED. updatedToAdData promotes a beacon to a verified status only from
     * this value, and needsToRediscoverPeripheral sets it back to this value.
     */
    protected volatile BCBeacon.BCVerificationStatus verificationStatus = BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED;
    protected volatile String pendingVersion;
    /**
     * Completed block-data records in the order they finished. Each record holds the joined data,
     * identifier, type, encoding and reassembly time as strings;
     * lastReassembledBlockDataWithDataType scans this list from the end.
     */
    protected volatile List<Map<String, String>> reassembledBlockData;
    /**
     * The block-data message being assembled, or null. It holds the header fields copied from the
     * first segment and, under BC_INDEXED_BLOCK_DATA_KEY, a map from index to segment.
     */
    protected volatile Map<String, Object> partialBlockData;
    /**
     * When the secure-ad sequence number last changed, or when the first secure ad was seen.
     * updatedToAdData measures the 305-second limit from this time.
     */
    protected volatile Date sequenceNumberChangedAt;

    /**
     * One monitor per field. Getters and setters lock only their own field, which keeps contention
     * low but gives no atomicity across fields.
     */
    private final Object mProximityUUIDStringLock = new Object();
    private final Object mMajorLock = new Object();
    private final Object mMinorLock = new Object();
    private final Object mBeaconLoudnessLock = new Object();
    private final Object mTargetSpeedLock = new Object();
    private final Object mModelNumberLock = new Object();
    private final Object mLatestFirmwareVersionLock = new Object();
    private final Object mFirmwareVersionLock = new Object();
    private final Object mVersionLock = new Object();
    private final Object mPeripheralIdentifierLock = new Object();
    private final Object mSyncStatusLock = new Object();
    private final Object mUpgradableOTALock = new Object();
    private final Object mPrivacyDurationLock = new Object();
    private final Object mLastKnownBatteryLevelLock = new Object();
    private final Object mFirstDiscoveredAtLock = new Object();
    private final Object mLastDiscoveredAtLock = new Object();
    private final Object mVerifiedAtLock = new Object();
    private final Object mNeedsToRediscoverAtLock = new Object();
    private final Object mVerificationStatusLock = new Object();
    private final Object mPendingVersionLock = new Object();
    private final Object mSequenceNumberChangedAtLock = new Object();
    private final Object mAdDataLock = new Object();
    private final Object mReassembledBlockDataLock = new Object();
    private final Object mPartialBlockDataLock = new Object();

    /**
     * Keys of the fields inside each stored ad map. Readers look values up by these constant
     * strings, so any code that fills an ad map must use the same constants.
     */
    public static final String BC_VALTENOR_AD_DATA_TYPE_KEY = "BC_VALTENOR_AD_DATA_TYPE_KEY";
    public static final String BC_AD_DATA_VERSION_KEY = "BC_AD_DATA_VERSION_KEY";
    public static final String BC_AD_DATA_ENCRYPTED_STATUS_KEY = "BC_AD_DATA_ENCRYPTED_STATUS_KEY";
    public static final String BC_AD_DATA_PROXIMITY_UUID_STRING_KEY = "BC_AD_DATA_PROXIMITY_UUID_STRING_KEY";
    public static final String BC_AD_DATA_MAJOR_KEY = "BC_AD_DATA_MAJOR_KEY";
    public static final String BC_AD_DATA_MINOR_KEY = "BC_AD_DATA_MINOR_KEY";
    public static final String BC_AD_DATA_UPTIME_KEY = "BC_AD_DATA_UPTIME_KEY";
    public static final String BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY = "BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY";
    public static final String BC_AD_DATA_TX_POWER_LEVEL_KEY = "BC_AD_DATA_TX_POWER_LEVEL_KEY";
    public static final String BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY = "BC_AD_DATA_EDDYSTONE_URL_SCHEME_KEY";
    public static final String BC_AD_DATA_EDDYSTONE_UID_STRING_KEY = "BC_AD_DATA_EDDYSTONE_UID_STRING_KEY";
    public static final String BC_AD_DATA_EDDYSTONE_URL_STRING_KEY = "BC_AD_DATA_EDDYSTONE_URL_STRING_KEY";
    public static final String BC_AD_DATA_SEQUENCE_NUMBER_KEY = "BC_AD_DATA_SEQUENCE_NUMBER_KEY";
    public static final String BC_AD_DATA_AD_COUNT_KEY = "BC_AD_DATA_AD_COUNT_KEY";
    public static final String BC_AD_DATA_DISCOVERED_COUNT_KEY = "BC_AD_DATA_DISCOVERED_COUNT_KEY";
    public static final String BC_AD_DATA_FIRST_DISCOVERED_AT_KEY = "BC_AD_DATA_FIRST_DISCOVERED_AT_KEY";
    public static final String BC_AD_DATA_DISCOVERED_PER_MINUTE_KEY = "BC_AD_DATA_DISCOVERED_PER_MINUTE_KEY";
    public static final String BC_AD_DATA_MODEL_NUMBER_KEY = "BC_AD_DATA_MODEL_NUMBER_KEY";
    public static final String BC_AD_DATA_BATTERY_LEVEL_KEY = "BC_AD_DATA_BATTERY_LEVEL_KEY";
    public static final String BC_AD_DATA_TEMP_KEY = "BC_AD_DATA_TEMP_KEY";
    public static final String BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY = "BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY";
    public static final String BC_AD_DATA_FIRMWARE_VERSION_KEY = "BC_AD_DATA_FIRMWARE_VERSION_KEY";
    public static final String BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY = "BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY";
    public static final String BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY = "BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY";
    public static final String BC_AD_DATA_BEACON_MODE_ID_KEY = "BC_AD_DATA_BEACON_MODE_ID_KEY";
    /**
     * These two values differ from their constant names. Lookups go by value, so use the constants
     * and never spell out the names.
     */
    public static final String BC_AD_DATA_LOCAL_NAME_KEY = "getBC_AD_DATA_LOCAL_NAME_KEY";
    public static final String BC_AD_DATA_TIMESTAMP_KEY = "BC_AD_DATA_TIMESTAMP_NAME_KEY";

    /**
     * Type keys that label whole ads and serve as the outer keys of mAdData.
     */
    public static final String BC_AD_DATA_TYPE_KEY = "BC_AD_DATA_TYPE_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY = "BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY = "BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY = "BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY = "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY";
    public static final String BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY = "BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY";
    public static final String BC_AD_DATA_TYPE_APPLE_IBEACON_KEY = "BC_AD_DATA_TYPE_APPLE_IBEACON_KEY";
    public static final String BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY";
    public static final String BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY";
    public static final String BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY = "BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY";
    public static final String BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY = "BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY";

    public static final String BC_MODEL_NUMBER_FOR_TI = "BC010";

    /**
     * Field keys used in block-data ads and in the partial and reassembled block records built
     * from them.
     */
    public static final String BC_BLOCK_DATA_KEY = "BC_BLOCK_DATA_KEY";
    public static final String BC_BLOCK_DATA_IDENTIFIER_KEY = "BC_BLOCK_DATA_IDENTIFIER_KEY";
    public static final String BC_BLOCK_DATA_TYPE_KEY = "BC_BLOCK_DATA_TYPE_KEY";
    public static final String BC_BLOCK_DATA_ENCODING_KEY = "BC_BLOCK_DATA_ENCODING_KEY";
    public static final String BC_BLOCK_DATA_COUNT_KEY = "BC_BLOCK_DATA_COUNT_KEY";
    public static final String BC_BLOCK_DATA_INDEX_KEY = "BC_BLOCK_DATA_INDEX_KEY";
    public static final String BC_BLOCK_DATA_LENGTH_KEY = "BC_BLOCK_DATA_LENGTH_KEY";
    public static final String BC_BLOCK_DATA_REASSEMBLED_AT_KEY = "BC_BLOCK_DATA_REASSEMBLED_AT_KEY";
    public static final String BC_INDEXED_BLOCK_DATA_KEY = "BC_INDEXED_BLOCK_DATA_KEY";

    /**
     * Largest forward jump of the sequence number allowed, as a fraction of 32767. 0.002 × 32767 ≈
     * 65.5, so a step of 65 passes (65/32767 ≈ 0.00198) and a step of 66 fails (≈ 0.00201).
     */
    public static final float BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY = 0.002f;
    /**
     * 305 × 1000 = 305000 ms, or 5 minutes 5 seconds. A secure ad whose sequence number has not
     * changed for longer than this is treated as an attack.
     */
    public static final int BC_SEQUENCE_NUMBER_MUST_CHANGE_BEFORE_MILLISECONDS = 305 * 1000;

    /**
     * Encoding codes. Block-data records carry the encoding as a string, and reassembly copies
     * that string into the finished record unchanged.
     */
    public enum BCBlockDataEncoding {
        BC_BLOCK_DATA_ENCODING_NONE(0),
        BC_BLOCK_DATA_ENCODING_UTF8(1),
        BC_BLOCK_DATA_ENCODING_JSON(2);

        private int mValue;

        BCBlockDataEncoding(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * CUSTOM evaluates 0 << 4 = 0 and TEMP_IN_CELCIUS is 15. The type filters compare each
     * record's parsed type string against getValue().
     */
    public enum BCBlockDataType {
        BC_BLOCK_DATA_TYPE_CUSTOM(0 << 4),
        BC_BLOCK_DATA_TEMP_IN_CELCIUS(0x0F);

        private int mValue;

        BCBlockDataType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Version strings used with StringUtils.compareVersions against the firmware version read from
     * ads. In this class, 0.0.2, 0.1.1, 0.2.0 and 0.3.0 are the thresholds that choose which
     * update checks run.
     */
    public static final String BC_FIRMWARE_VERSION_002 = "0.0.2";
    public static final String BC_FIRMWARE_VERSION_010 = "0.1.0";
    public static final String BC_FIRMWARE_VERSION_011 = "0.1.1";
    public static final String BC_FIRMWARE_VERSION_020 = "0.2.0";
    public static final String BC_FIRMWARE_VERSION_030 = "0.3.0";
    public static final String BC_FIRMWARE_VERSION_031 = "0.3.1";
    public static final String BC_FIRMWARE_VERSION_040 = "0.4.0";
    public static final String BC_FIRMWARE_VERSION_041 = "0.4.1";
    public static final String BC_FIRMWARE_VERSION_050 = "0.5.0";
    public static final String BC_FIRMWARE_VERSION_051 = "0.5.1";
    public static final String BC_FIRMWARE_VERSION_052 = "0.5.2";
    public static final String BC_FIRMWARE_VERSION_053 = "0.5.3";
    public static final String BC_FIRMWARE_VERSION_060 = "0.6.0";
    public static final String BC_FIRMWARE_VERSION_062 = "0.6.2";

    /**
     * Each security type pairs a display name with the byte value returned by getValue().
     */
    public enum BCBeaconSecurityType {
        NONE("BCBeaconSecurityTypeNone", (byte)0),
        TWO_KEY("BCBeaconSecurityTypeTwoKey", (byte)1),
        PASSCODE("BCBeaconSecurityTypePasscode", (byte)2),
        TRIPLE_KEY("BCBeaconSecurityTypeTripleKey", (byte)3),
        LEGACY("BCBeaconSecurityTypeLegacy", (byte)4);

        private String mDisplayName;
        private byte mValue;
        BCBeaconSecurityType(String displayName, byte value) {
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public byte getValue() {
            return mValue;
        }
    }

    /**
     * The values are the distinct powers of two from 2^0 (1) to 2^20 (1048576). Several flags can
     * be ORed into one int mask, and each one can be tested with AND.
     */
    public enum BCFeatureFlags {
        TRIPLE_KEY(1),
        SECURE_MODE(2),
        IBEACON_MODE(4),
        IBEACON_PLUS_SECURE_MODE(8),
        UID_MODE(16),
        URL_MODE(32),
        NEWBORN_MODE(64),
        TARGET_SPEED_CHANGEABLE(128),
        SETTINGS_UPDATE_BLE_FUTURE(256),
        STATUS_SUPPORTED(512),
        SETTINGS_UPDATE_BLE_LEGACY(1024),
        SETTINGS_UPDATE_BLE_UNENCRYPTED(2048),
        SETTINGS_UPDATE_BLE_AES128CMAC(4096),
        FIRMWARE_UPDATE_BLE_LEGACY(8192),
        FIRMWARE_UPDATE_BLE_UNENCRYPTED(16384),
        FIRMWARE_UPDATE_BLE_AES128CMAC(32768),
        BLE_REQUEST_SUPPORTED(65536),
        IBEACON_PLUS_UID_MODE(131072),
        TEMP(262144),
        LOCAL_NAME_CHANGABLE(524288),
        AD_SCHEMA(1048576);

        private int mValue;
        BCFeatureFlags(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum BCBeaconIdentifierType {
        UNKNONW,
        SERIAL_NUMBER,
        BLUETOOTH_ADDRESS,
        BEACON_ID,
        IBEACON_KEY,
        EDDYSTONE_UID
    }

    /**
     * Ad types with display names and int codes 0 to 9. getAdDataTypeFromValteNorAdData and
     * updatedToAdData turn the numeric type field of an ad into one of these through
     * BeaconUtils.toAdType.
     */
    public enum BCBeaconAdType {
        BC_BEACON_AD_TYPE_UNKNOWN("Unknown", 0),
        BC_BEACON_AD_TYPE_SPHYNX_1("Sphynx 1", 1),
        BC_BEACON_AD_TYPE_IBEACON_2("iBeacon 2", 2),
        BC_BEACON_AD_TYPE_IBEACON_3("iBeacon 3", 3),
        BC_BEACON_AD_TYPE_SECURE_1("Secure 1", 4),
        BC_BEACON_AD_TYPE_IBEACON_4("iBeacon 4", 5),
        BC_BEACON_AD_TYPE_SECURE_2("Secure 2", 6),
        BC_BEACON_AD_TYPE_DATA_1("Data 1", 7),
        BC_BEACON_AD_TYPE_DATA_2("Data 2", 8),
        BC_BEACON_AD_TYPE_ENCRYPED_STATUS("EncrpyedStatus", 9);

        private String mDisplayName;
        private int mValue;
        BCBeaconAdType(String displayName, int value){
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum BCBeaconEndpoint {
        BC_BEACON_ENDPOINT_USB_HOST(0x00);

        private int mValue;
        BCBeaconEndpoint (int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * A three-state result. getVersionUpdateAvailabilityStatus returns NOT_DETERMINED until the
     * beacon is both discovered and synced.
     */
    public enum BCAvailabilityStatus {
        BC_AVAILABILITY_STATUS_NOT_DETERMINED("Not determined", 0),
        BC_AVAILABILITY_STATUS_NOT_AVAILABLE("Not available", 1),
        BC_AVAILABILITY_STATUS_AVAILABLE("Available", 2);

        private String mDisplayName;
        private int mValue;
        BCAvailabilityStatus(String displayName, int value){
            mDisplayName = displayName;
            mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * shouldUpgradeFirmware reads mFirmwareUpgradeAvailabilityStatus and does nothing unless it is
     * AVAILABLE.
     */
    private BCAvailabilityStatus mVersionUpdateAvailabilityStatus;
    private BCAvailabilityStatus mFirmwareUpgradeAvailabilityStatus;
    private BCAvailabilityStatus mOpcodeControlAvailabilityStatus;
    private BCAvailabilityStatus mSphynxModeAvailabilityStatus;
    /**
     * Outer key is an ad-data type key; the inner map holds the parsed fields of the newest ad of
     * that type. Guarded by mAdDataLock. getAdData returns this live map.
     */
    protected volatile Map<String, Map<String, String>> mAdData = new HashMap<>();

    /**
     * Priority lists for the latest-ad lookups. When two entries have equal timestamps, the one
     * listed earlier wins.
     */
    private static List<String> valtenorAdDataTypeKeys = Arrays.asList(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY, BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY, BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY);
    private static List<String> ibeaconAdDataTypeKeys = Arrays.asList(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY, BC_AD_DATA_TYPE_APPLE_IBEACON_KEY);
    private static List<String> allAdDataTypeKeys = Arrays.asList(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY, BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY, BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY, BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY, BC_AD_DATA_TYPE_APPLE_IBEACON_KEY);

    public BCBeaconUpdates(){
        super();
    }

    /**
     * Integer.valueOf on a null string throws NumberFormatException. So an absent key and a
     * non-numeric value both give null here, with an error logged.
     */
    public Integer getIntegerFromLatestValteNorAdDataForKey(String key) {
        Integer value = null;
        try {
            value = Integer.valueOf(getStringFromLatestValteNorAdDataForKey(key));
        } catch (NumberFormatException e) {
            Logger.error(TAG, "position 5: %s", e);
        }

        return value;
    }

    public Integer getIntegerFromLatestIBeaconAdDataForKey(String key) {
        Integer value = null;
        try {
            value = Integer.valueOf(getStringFromLatestIBeaconAdDataForKey(key));
        } catch (NumberFormatException e) {
            Logger.error(TAG, "position 2: %s", e);
        }

        return value;
    }

    /**
     * Searches only the ValteNor iBeacon, secure and new-born entries. Sphynx and block-data ads
     * are never read by this lookup.
     */
    public String getStringFromLatestValteNorAdDataForKey(String key) {
        return getStringFromLatestAdDataForKey(key, valtenorAdDataTypeKeys);
    }

    public String getStringFromLatestIBeaconAdDataForKey(String key) {
        return getStringFromLatestAdDataForKey(key, ibeaconAdDataTypeKeys);
    }

    /**
     * Same as the typed variants, but the caller supplies the priority list. The result is null
     * when the value is missing or not a whole number.
     */
    public Integer getIntegerFromLatestAdDataForKey(String key, List<String> mAdDataTypeKeyPriorityList) {
        Integer value = null;
        try {
            value = Integer.valueOf(getStringFromLatestAdDataForKey(key, mAdDataTypeKeyPriorityList));
        } catch (NumberFormatException e) {
            Logger.error(TAG, "position 1: %s", e);
        }

        return value;
    }

    /**
     * Picks the stored ad with the greatest timestamp among the listed types and returns its value
     * for key. Example: the iBeacon ad has timestamp 100 and the secure ad has 200; the secure
     * ad's value is returned even though iBeacon is listed first.
     */
    public String getStringFromLatestAdDataForKey(String key, List<String> mAdDataTypeKeyPriorityList) {
        synchronized (mAdDataLock) {
            String stringValue = null;

            Map<String, String> latestAdData = null;
            Map<String, String> adData;
            long currentAdTimestamp = Long.MIN_VALUE;
            long adTimestamp;

            for (String adDataTypeKey : mAdDataTypeKeyPriorityList) {
                adData = getAdDataForAdDataTypeKey(adDataTypeKey);

                if (adData == null) {
                    continue;
                }

                try {
                    // Long.valueOf also throws NumberFormatException on null. An entry with a
                    // missing or non-numeric timestamp is logged and skipped, never chosen.
                    adTimestamp = Long.valueOf(adData.get(BC_AD_DATA_TIMESTAMP_KEY));

                    // The null check makes the first valid entry win even at Long.MIN_VALUE. The
                    // strict > keeps the earlier-listed entry when timestamps tie.
                    if (latestAdData == null || adTimestamp > currentAdTimestamp) {
                        latestAdData = adData;
                        currentAdTimestamp = adTimestamp;
                    }
                } catch (NumberFormatException e) {
                    Logger.error(TAG, "timestamp is not a long value.");
                }
            }

            // Only the newest ad is asked. If it lacks the key, the result is null even when an
            // older ad of another type has that key.
            if (latestAdData != null) {
                stringValue = latestAdData.get(key);
            }

            return stringValue;
        }
    }

    public String getFirmwareVersionFromValteNorAdData() { return getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY); }

    public String getBluetoothAddressFromValteNorAdData() { return getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_BLUETOOTH_ADDRESS_STRING_KEY);
    }

    public String getLocalName() { return getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_LOCAL_NAME_KEY); }

    public Integer getBatteryLevelFromBCAdData() { return getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_BATTERY_LEVEL_KEY); }

    /**
     * Unlike the ValteNor helpers, this one also looks at Apple iBeacon ads, so measured power can
     * come from a third-party iBeacon frame.
     */
    public Integer getMeasuredPowerAt1MeterFromAdData() { return getIntegerFromLatestAdDataForKey(BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY, allAdDataTypeKeys); }

    /**
     * A missing or non-numeric type field gives UNKNOWN without calling BeaconUtils.toAdType.
     */
    public BCBeaconAdType getAdDataTypeFromValteNorAdData() {
        BCBeaconAdType adType;

        Integer adTypeValue = getIntegerFromLatestValteNorAdDataForKey(BC_VALTENOR_AD_DATA_TYPE_KEY);

        if (adTypeValue != null) {
            adType = BeaconUtils.toAdType(adTypeValue);
        } else {
            adType = BCBeaconAdType.BC_BEACON_AD_TYPE_UNKNOWN;
        }

        return adType;
    }

    public String getFirmwareVersion(){
        synchronized (mFirmwareVersionLock) {
            return firmwareVersion;
        }
    }

    public void setFirmwareVersion(String firmwareVersion){
        synchronized (mFirmwareVersionLock) {
            this.firmwareVersion = firmwareVersion;
        }
    }

    public void setFirstDiscoveredAt(Date firstDiscoveredAt) {
        synchronized (mFirstDiscoveredAtLock) {
            this.firstDiscoveredAt = firstDiscoveredAt;
        }
    }

    /**
     * A beacon counts as discovered as soon as firstDiscoveredAt is set.
     * needsToRediscoverPeripheral clears it, so this returns false again after that call.
     */
    public boolean isDiscovered() {
        boolean isDiscovered = getFirstDiscoveredAt() != null;

        return isDiscovered;
    }

    /**
     * True only for a stored Apple iBeacon frame. A ValteNor iBeacon ad does not count here, but
     * isIBeacon accepts both.
     */
    public boolean isAppleIBeacon() {
        boolean isAppleIBeacon = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_APPLE_IBEACON_KEY) != null;

        return isAppleIBeacon;
    }

    /**
     * Broader than isValteNorAdDataTypeKey: sphynx, block-data and new-born entries also count as
     * ValteNor here.
     */
    public boolean isBlueCat() {
        // Each || short-circuits, so no further keys are looked up once one entry is found.
        boolean isBlueCat = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY) != null;
        isBlueCat = isBlueCat || getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY) != null;
        isBlueCat = isBlueCat || getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY) != null;
        isBlueCat = isBlueCat || getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY) != null;
        isBlueCat = isBlueCat || getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY) != null;

        return isBlueCat;
    }

    public boolean hasDiscoveredEddystoneTelemetryFrame() {
        boolean hasDiscoveredEddystoneTelemetryFrame = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_TEL_KEY) != null;

        return hasDiscoveredEddystoneTelemetryFrame;
    }

    public boolean hasDiscoveredEddystoneUIDFrame() {
        boolean hasDiscoveredEddystoneUIDFrame = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_UID_KEY) != null;

        return hasDiscoveredEddystoneUIDFrame;
    }

    public boolean hasDiscoveredEddystoneURLFrame() {
        boolean hasDiscoveredEddystoneURLFrame = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_EDDYSTONE_URL_KEY) != null;

        return hasDiscoveredEddystoneURLFrame;
    }

    public boolean isNewBorn() {
        boolean isNewBorn = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_NEW_BORN_KEY) != null;

        return isNewBorn;
    }

    public boolean isSecure() {
        boolean isSecure = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY) != null;

        return isSecure;
    }

    /**
     * True for either the Apple or the ValteNor iBeacon entry, which makes it broader than
     * isAppleIBeacon.
     */
    public boolean isIBeacon() {
        boolean isIBeacon = getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_APPLE_IBEACON_KEY) != null;
        isIBeacon = isIBeacon || getAdDataForAdDataTypeKey(BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY) != null;

        return isIBeacon;
    }

    /**
     * Needs a UID or URL frame. A beacon that has sent only telemetry frames is not reported as
     * Eddystone.
     */
    public boolean isEddystone() {
        boolean isEddystone = hasDiscoveredEddystoneUIDFrame() || hasDiscoveredEddystoneURLFrame();

        return isEddystone;
    }

    public boolean isEddystoneUID() {
        boolean isEddystone = hasDiscoveredEddystoneUIDFrame();

        return isEddystone;
    }

    public boolean isEddystoneURL() {
        boolean isEddystone = hasDiscoveredEddystoneURLFrame();

        return isEddystone;
    }

    public Date getFirstDiscoveredAt() {
        synchronized (mFirstDiscoveredAtLock) {
            return firstDiscoveredAt;
        }
    }

    public String getProximityUUIDString() {
        synchronized (mProximityUUIDStringLock) {
            return proximityUUID;
        }
    }

    public void setProximityUUIDString(String proximityUUID) {
        synchronized (mProximityUUIDStringLock) {
            this.proximityUUID = proximityUUID;
        }
    }

    /**
     * Locale.US keeps the conversion the same on every device locale, so ASCII letters in the UUID
     * always become plain uppercase A–Z.
     */
    public void setProximityUUIDStringUpperCase() {
        synchronized (mProximityUUIDStringLock) {
            if (proximityUUID != null) {
                proximityUUID = proximityUUID.toUpperCase(Locale.US);
            }
        }
    }

    public Integer getMajor(){
        synchronized (mMajorLock) {
            return major;
        }
    }

    public void setMajor(Integer major){
        synchronized (mMajorLock) {
            this.major = major;
        }
    }

    public Integer getMinor(){
        synchronized (mMinorLock) {
            return minor;
        }
    }

    public void setMinor(Integer minor){
        synchronized (mMinorLock) {
            this.minor = minor;
        }
    }

    public BCBeaconLoudness getBeaconLoudness(){
        synchronized (mBeaconLoudnessLock) {
            return beaconLoudness;
        }
    }

    public void setBeaconLoudness(BCBeaconLoudness beaconLoudness){
        synchronized (mBeaconLoudnessLock) {
            this.beaconLoudness = beaconLoudness;
        }
    }

    public BCTargetSpeed getTargetSpeed() {
        synchronized (mTargetSpeedLock) {
            return targetSpeed;
        }
    }

    public void setTargetSpeed(BCTargetSpeed targetSpeed){
        synchronized (mTargetSpeedLock) {
            this.targetSpeed = targetSpeed;
        }
    }

    public String getModelNumber() {
        synchronized (mModelNumberLock) {
            return modelNumber;
        }
    }

    public void setModelNumber(String modelNumber) {
        synchronized (mModelNumberLock) {
            this.modelNumber = modelNumber;
        }
    }

    public String getLatestFirmwareVersion() {
        synchronized(mLatestFirmwareVersionLock) {
            return latestFirmwareVersion;
        }
    }

    public void setLatestFirmwareVersion(String latestFirmwareVersion) {
        synchronized(mLatestFirmwareVersionLock) {
            this.latestFirmwareVersion = latestFirmwareVersion;
        }
    }

    /**
     * Returns true only when upgrades are marked available and neither the latest version nor the
     * ad firmware version is blank. Example: latest "0.6.2", ad "0.6.0" gives true. If ad and
     * latest are both "0.6.2" but the stored firmware is "0.6.0", the result is true only while no
     * pending version is set.
     */
    private boolean shouldUpgradeFirmware() {
        boolean shouldUpgradeFirmware = false;

        if (mFirmwareUpgradeAvailabilityStatus == BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE) {
            if (StringUtils.isBlank(getLatestFirmwareVersion())) {
                return shouldUpgradeFirmware;
            }

            String adFirmwareVersion = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);

            if (StringUtils.isBlank(adFirmwareVersion)) {
                return shouldUpgradeFirmware;
            }

            // The ad firmware is compared first, case-insensitively. The stored firmwareVersion is
            // consulted only when the ad already reports the latest version.
            if (!getLatestFirmwareVersion().equalsIgnoreCase(adFirmwareVersion)) {
                shouldUpgradeFirmware = true;
            } else if (StringUtils.isBlank(getFirmwareVersion()) && getPendingVersion()==null) {
                shouldUpgradeFirmware = true;
            } else if (!getLatestFirmwareVersion().equalsIgnoreCase(getFirmwareVersion()) && getPendingVersion()==null) {
                shouldUpgradeFirmware = true;
            }
        }

        return shouldUpgradeFirmware;
    }

    /**
     * Returns false unless the ad firmware is at least 0.3.0. That also meets 0.2.0, so the
     * settings check runs its pending-version or version-number branch and never the legacy
     * branch. The firmware check runs only when the settings check is false.
     */
    public boolean shouldUpdate() {
        boolean shouldUpdate = false;

        Logger.trace(TAG, "Beacon.shouldUpdate()??");
        if (!isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_030)) {
            return shouldUpdate;
        }

        shouldUpdate = shouldUpdateVersionCrowdSourced(false) || shouldUpgradeFirmware();

        return shouldUpdate;
    }

    /**
     * AVAILABLE needs the beacon discovered, synced, and reporting firmware 0.0.2 or later in its
     * ad data. Undiscovered or unsynced beacons give NOT_DETERMINED.
     */
    public BCAvailabilityStatus getVersionUpdateAvailabilityStatus() {
        BCAvailabilityStatus availabilityStatus;

        if (isDiscovered() && getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED) {
            // When no ValteNor ad carries a firmware version, the comparison returns false, so a
            // discovered, synced beacon is then NOT_AVAILABLE.
            if (isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_002)) {
                availabilityStatus = BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE;
            } else {
                availabilityStatus = BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_AVAILABLE;
            }
        } else {
            availabilityStatus = BCAvailabilityStatus.BC_AVAILABILITY_STATUS_NOT_DETERMINED;
        }

        return availabilityStatus;
    }

    /**
     * Decides whether settings should be updated. It gives true at once for a pending version.
     * Firmware 0.2.0 and later compares version numbers. Older firmware compares ad type, iBeacon
     * identity, loudness and target speed with the local values, unless
     * forceUpdateForLegacyFirmware is true, in which case the result is false.
     */
    public boolean shouldUpdateVersionCrowdSourced(boolean forceUpdateForLegacyFirmware) {

        boolean shouldUpdateVersionCrowdSourced = false;
        BCAvailabilityStatus availabilityStatus = getVersionUpdateAvailabilityStatus();

        if (availabilityStatus == BCAvailabilityStatus.BC_AVAILABILITY_STATUS_AVAILABLE) {
            // A pending version always asks for an update, before any firmware-based check.
            if (getPendingVersion() != null) {
                shouldUpdateVersionCrowdSourced = true;
            } else if (isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_020)) {
                String adVersion = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_VERSION_KEY);

                // Both versions are parsed as doubles, so "3" and "3.0" count as equal, while "3"
                // and "4" give an update. A null or non-numeric version throws; the exception is
                // caught and logged, and the result is no update.
                try {
                    double selfVersion = Double.parseDouble(this.version);
                    double versionAdDouble = Double.parseDouble(adVersion);

                    if (selfVersion != versionAdDouble) {
                        shouldUpdateVersionCrowdSourced = true;
                    }
                } catch (Exception e) {
                    Logger.trace(TAG, "shouldUpdateVersionCrowdSourced-fw020: %s", e);
                }
            } else if (!forceUpdateForLegacyFirmware) {
                // Case 1: ad type is not iBeacon 2

                if (getAdDataTypeFromValteNorAdData() != BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2) {
                    shouldUpdateVersionCrowdSourced = true;
                }

                // Case 2: firmware is at least 0.1.1 and the iBeacon settings in the ad data differ from the local ones
                else if (isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(BC_FIRMWARE_VERSION_011)) {
                    // Each comparison needs both the ad value and the local value to be non-null.
                    // A missing value on either side never triggers an update; the check moves on
                    // to the next field.
                    Integer major = getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_MAJOR_KEY);

                    if (major != null && getMajor() != null && !getMajor().equals(major)) {
                        shouldUpdateVersionCrowdSourced = true;
                    } else {
                        Integer minor = getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_MINOR_KEY);

                        if (minor != null && getMinor() != null && !getMinor().equals(minor)) {
                            shouldUpdateVersionCrowdSourced = true;
                        } else {
                            String uuid = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_PROXIMITY_UUID_STRING_KEY);

                            if (uuid != null && getProximityUUIDString() != null && !getProximityUUIDString().equalsIgnoreCase(uuid)) {
                                shouldUpdateVersionCrowdSourced = true;
                            }
                        }
                    }
                }

                // Loudness and target speed are checked whenever the earlier cases found nothing.
                // This includes iBeacon 2 ads on firmware below 0.1.1, where case 2 is skipped.
                if (!shouldUpdateVersionCrowdSourced) {
                    Integer beaconLoudnessLevel = getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_BEACON_LOUDNESS_LEVEL_KEY);

                    if (beaconLoudnessLevel != null && getBeaconLoudness() != null && getBeaconLoudness().getLevel() != beaconLoudnessLevel) {
                        shouldUpdateVersionCrowdSourced = true;
                    } else {
                        Integer beaconTargetSpeedLevel = getIntegerFromLatestValteNorAdDataForKey(BC_AD_DATA_TARGET_SPEED_IN_MILLISECONDS_KEY);

                        if (beaconTargetSpeedLevel != null && getTargetSpeed() != null && getTargetSpeed().getMilliseconds() != beaconTargetSpeedLevel) {
                            shouldUpdateVersionCrowdSourced = true;
                        }
                    }
                }
            }
        }

        return shouldUpdateVersionCrowdSourced;
    }

    public String getVersion() {
        synchronized (mVersionLock) {
            return version;
        }
    }

    public void setVersion(String version) {
        synchronized (mVersionLock) {
            this.version = version;
        }
    }

    public String getPeripheralIdentifier() {
        synchronized (mPeripheralIdentifierLock) {
            return peripheralIdentifier;
        }
    }

    public void setPeripheralIdentifier(String peripheralIdentifier) {
        synchronized (mPeripheralIdentifierLock) {
            this.peripheralIdentifier = peripheralIdentifier;
        }
    }

    public BCBeacon.BCSyncStatus getSyncStatus() {
        synchronized(mSyncStatusLock) {
            return syncStatus;
        }
    }

    public void setSyncStatus(BCBeacon.BCSyncStatus syncStatus) {
        synchronized(mSyncStatusLock) {
            this.syncStatus = syncStatus;
        }
    }

    public boolean getUpgradableOTA() {
        synchronized(mUpgradableOTALock) {
            return upgradableOTA;
        }
    }

    public void setUpgradableOTA(boolean upgradableOTA) {
        synchronized(mUpgradableOTALock) {
            this.upgradableOTA = upgradableOTA;
        }
    }

    public Integer getPrivacyDuration() {
        synchronized(mPrivacyDurationLock) {
            return privacyDuration;
        }
    }

    public void setPrivacyDuration(Integer privacyDuration) {
        synchronized(mPrivacyDurationLock) {
            this.privacyDuration = privacyDuration;
        }
    }

    public Integer getLastKnownBatteryLevel() {
        synchronized(mLastKnownBatteryLevelLock) {
            return lastKnownBatteryLevel;
        }
    }

    public void setLastKnownBatteryLevel(Integer lastKnownBatteryLevel) {
        synchronized(mLastKnownBatteryLevelLock) {
            this.lastKnownBatteryLevel = lastKnownBatteryLevel;
        }
    }

    public Date getLastDiscoveredAt() {
        synchronized(mLastDiscoveredAtLock) {
            return lastDiscoveredAt;
        }
    }

    public void setLastDiscoveredAt(Date lastDiscoveredAt) {
        synchronized(mLastDiscoveredAtLock) {
            this.lastDiscoveredAt = lastDiscoveredAt;
        }
    }

    public Date getVerifiedAt() {
        synchronized(mVerifiedAtLock) {
            return verifiedAt;
        }
    }

    public BCBeacon.BCVerificationStatus getVerificationStatus() {
        synchronized(mVerificationStatusLock) {
            return verificationStatus;
        }
    }

    public Date getNeedsToRediscoverAt() {
        synchronized(mNeedsToRediscoverAtLock) {
            return needsToRediscoverAt;
        }
    }

    public void setNeedsToRediscoverAt(Date needsToRediscoverAt) {
        synchronized(mNeedsToRediscoverAtLock) {
            this.needsToRediscoverAt = needsToRediscoverAt;
        }
    }

    public void setVerifiedAt(Date verifiedAt) {
        synchronized(mVerifiedAtLock) {
            this.verifiedAt = verifiedAt;
        }
    }

    public void setVerificationStatus(BCBeacon.BCVerificationStatus verificationStatus) {
        synchronized(mVerificationStatusLock) {
            this.verificationStatus = verificationStatus;
        }
    }

    public String getPendingVersion() {
        synchronized(mPendingVersionLock) {
            return pendingVersion;
        }
    }

    public void setPendingVersion(String pendingVersion) {
        synchronized(mPendingVersionLock) {
            this.pendingVersion = pendingVersion;
        }
    }

    /**
     * Fetches the OTA file from "beaconModels/<modelNumber>/firmware/<latestFirmwareVersion>". The
     * result goes to the inherited mOperationCallback. The given callback is stored first so that
     * the error path can report "Firmware version missing." when the latest version is empty.
     */
    public void downloadOTAFile(Double version, BCBeaconCallback callback){
        this.mBeaconCallback = callback;
        if(getLatestFirmwareVersion().length()>0){
            String urlPath = "beaconModels/"+this.modelNumber+"/firmware/"+this.latestFirmwareVersion ;
            GetObjectsOperation fetchLatestFirmwareOperation = new GetObjectsOperation();
            fetchLatestFirmwareOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DOWNLOAD_OTA_FILE);
            fetchLatestFirmwareOperation.setPath(urlPath);
            fetchLatestFirmwareOperation.execute(mOperationCallback);
        }else{
            this.mBeaconCallback.onDidFailWithError(getErrorWithDescription("Firmware version missing."));
        }
    }

    /**
     * Quietly does nothing if any argument is null or the callback is not an OperationCallback.
     * Otherwise it requests the latest future settings for this beacon ID, sending firmwareVersion
     * and the mode as the "status" parameter.
     */
    public void downloadFutureSettings(String firmwareVersion, String mode, Object callback) {
        if (firmwareVersion == null || mode == null || callback == null) {
            return;
        }

        if (!(callback instanceof OperationCallback)) {
            return;
        }

        String urlPath = String.format("beacons/%s/versions/latest/futuresettings", this.getBeaconID());

        Map<String, String> params = new HashMap<>();
        params.put("firmwareVersion", firmwareVersion);
        params.put("status", mode);

        GetObjectsOperation downloadFutureSettingsOperation = new GetObjectsOperation();
        downloadFutureSettingsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS);
        downloadFutureSettingsOperation.setParams(params);
        downloadFutureSettingsOperation.setPath(urlPath);
        downloadFutureSettingsOperation.execute((OperationCallback)callback);
    }

    /**
     * Builds "beacons/<id>/firmware/<swVersion>/hex?status=<hwVersion>", with the hardware version
     * URI-encoded so that spaces or reserved characters stay inside the query value. A callback
     * that is not an OperationCallback makes the call a no-op.
     */
    public void downloadHEXVersion(String swVersion, String hwVersion, Object callback) {
        if (!(callback instanceof OperationCallback)) {
            return;
        }

        String urlPath = String.format("beacons/%s/firmware/%s/hex?status=%s", this.getBeaconID(), swVersion, Uri.encode(hwVersion));
        FirmwareHexOperation downloadHexVersion = new FirmwareHexOperation();
        downloadHexVersion.setForceDownload(true);
        downloadHexVersion.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE);
        downloadHexVersion.setPath(urlPath);
        downloadHexVersion.execute((OperationCallback)callback);
    }

    /**
     * A null hardware version becomes "", so the query ends in "status=". The path differs from
     * downloadHEXVersion only in its "/ota" segment and operation type, and no forced download is
     * set here.
     */
    public void downloadOTAVersion(String swVersion, String hwVersion, Object callback) {
        if (hwVersion == null) {
            hwVersion = "";
        }

        if (!(callback instanceof OperationCallback)) {
            return;
        }

        String urlPath = String.format("beacons/%s/firmware/%s/ota?status=%s", this.getBeaconID(), swVersion, Uri.encode(hwVersion));
        FirmwareHexOperation fetchLatestFirmwareOperation = new FirmwareHexOperation();
        fetchLatestFirmwareOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE);
        fetchLatestFirmwareOperation.setPath(urlPath);
        fetchLatestFirmwareOperation.execute((OperationCallback)callback);
    }

    /**
     * Allows rediscovery when no rediscovery time is set or more than 6000 ms have passed since it
     * was set. On the time-out path it also clears the time, so later calls return true straight
     * away.
     */
    public boolean canRediscover(){
        synchronized(mNeedsToRediscoverAtLock) {
            if (needsToRediscoverAt == null) {
                return true;
            } else if ((System.currentTimeMillis()-needsToRediscoverAt.getTime())>6000) {
                needsToRediscoverAt = null;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Clears identity, discovery times, all stored ads and verification, then stamps the
     * rediscovery time. Afterwards isDiscovered is false and canRediscover is false for 6 seconds.
     */
    public void needsToRediscoverPeripheral() {
        this.peripheralIdentifier = null;
        this.firstDiscoveredAt = null;
        this.lastDiscoveredAt = null;
        this.removeAllAdData();
        this.verifiedAt = null;
        this.verificationStatus = BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED;
        this.setNeedsToRediscoverAt(new Date());
        Logger.trace(TAG, "Beacon.needsToRediscoverPeripheral()!");
    }

    public List<Map<String, String>> getReassembledBlockData() {
        synchronized(mReassembledBlockDataLock) {
            return reassembledBlockData;
        }
    }

    public void setReassembledBlockData(List<Map<String, String>> reassembledBlockData) {
        synchronized(mReassembledBlockDataLock) {
            this.reassembledBlockData = reassembledBlockData;
        }
    }

    public Map<String, Object> getPartialBlockData() {
        synchronized(mPartialBlockDataLock) {
            return partialBlockData;
        }
    }

    public void setPartialBlockData(Map<String, Object> partialBlockData) {
        synchronized(mPartialBlockDataLock) {
            this.partialBlockData = partialBlockData;
        }
    }

    /**
     * Starts a new partial message from one segment. The header fields are copied as strings, and
     * the segment is stored under its index in a fresh index-ordered map.
     */
    private Map<String, Object> makePartialBlockDataWithAdData(Map<String, String> blockData) {
        Map<String, Object> partialBlockData = new HashMap<>();
        partialBlockData.put(BC_BLOCK_DATA_IDENTIFIER_KEY, blockData.get(BC_BLOCK_DATA_IDENTIFIER_KEY));
        partialBlockData.put(BC_BLOCK_DATA_TYPE_KEY, blockData.get(BC_BLOCK_DATA_TYPE_KEY));
        partialBlockData.put(BC_BLOCK_DATA_ENCODING_KEY, blockData.get(BC_BLOCK_DATA_ENCODING_KEY));
        partialBlockData.put(BC_BLOCK_DATA_COUNT_KEY, blockData.get(BC_BLOCK_DATA_COUNT_KEY));

        // Indices are string keys in a TreeMap ordered by length and then text, so numeric indices
        // join in numeric order and "2" sorts before "10". A repeated index overwrites its earlier
        // segment instead of counting twice.
        Map<String, String> indexedBlockData = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                if (a.length() != b.length()) {
                    return a.length() - b.length();
                }
                return a.compareTo(b);
            }
        });
        indexedBlockData.put(blockData.get(BC_BLOCK_DATA_INDEX_KEY), blockData.get(BC_BLOCK_DATA_KEY));
        partialBlockData.put(BC_INDEXED_BLOCK_DATA_KEY, indexedBlockData);

        return partialBlockData;
    }

    /**
     * Runs for each block-data ad before it is stored. Segments that share an identifier are
     * collected by index. Once the number of distinct indices reaches the count, the segments are
     * joined in index order, added to reassembledBlockData, and the partial state is cleared.
     */
    private void reassembleBlockDataWithAdData(Map<String, String> blockData) {
        String index = blockData.get(BC_BLOCK_DATA_INDEX_KEY);
        String count = blockData.get(BC_BLOCK_DATA_COUNT_KEY);
        String identifier = blockData.get(BC_BLOCK_DATA_IDENTIFIER_KEY);
        String type = blockData.get(BC_BLOCK_DATA_TYPE_KEY);
        String encoding = blockData.get(BC_BLOCK_DATA_ENCODING_KEY);

        Map<String, String> previouslyReassembledBlockData = null;

        // skip block data whose identifier matches the last reassembled block
        if (reassembledBlockData != null && reassembledBlockData.size() > 0) {
            // Only the most recent finished record is checked, so an identifier reassembled before
            // that one is accepted and assembled again.
            previouslyReassembledBlockData = reassembledBlockData.get(reassembledBlockData.size() - 1);
        }

        if (previouslyReassembledBlockData != null) {
            String previousIdentifier = previouslyReassembledBlockData.get(BC_BLOCK_DATA_IDENTIFIER_KEY);

            if (previousIdentifier != null) {
                if (previousIdentifier.equals(identifier)) {
                    return;
                }
            }
        }

        Logger.trace(TAG, "%d of %d block(s) for data id %s", index, count, identifier);

        // Three outcomes: no partial message yet, so start one; same identifier, so add the
        // segment; a different or missing identifier, so drop the old partial and start again from
        // this segment.
        if (partialBlockData == null) {
            setPartialBlockData(makePartialBlockDataWithAdData(blockData)); // initialize indexedBlockData
        } else {
            String blockDataIdentifier = (String)partialBlockData.get(BC_BLOCK_DATA_IDENTIFIER_KEY);

            if (blockDataIdentifier != null) {
                if (blockDataIdentifier.equals(identifier)) {
                    Map<String, String> indexedBlockData = (Map<String, String>) partialBlockData.get(BC_INDEXED_BLOCK_DATA_KEY);

                    if (indexedBlockData != null) {
                        // A repeated index replaces its earlier segment. The map size, and so the
                        // completion check, only grows when a new index arrives.
                        indexedBlockData.put(index, blockData.get(BC_BLOCK_DATA_KEY));
                    }
                } else {
                    // Any segments gathered for the previous identifier are lost. A message is
                    // only completed when its segments are not mixed with segments of another
                    // identifier.
                    setPartialBlockData(makePartialBlockDataWithAdData(blockData)); // reset indexedBlockData
                }
            } else {
                setPartialBlockData(makePartialBlockDataWithAdData(blockData)); // reset indexedBlockData
            }
        }

        Map<String, String> indexedBlockData = (Map<String, String>) partialBlockData.get(BC_INDEXED_BLOCK_DATA_KEY);

        if (count != null && indexedBlockData != null) {
            // Example: count "3" with indices "0" and "1" stored gives size 2, so the method
            // waits; index "2" raises the size to 3 and the message is joined. A non-numeric count
            // makes Integer.parseInt throw out of setAdData before the ad is stored.
            if (indexedBlockData.size() >= Integer.parseInt(count)) {
                StringBuilder blockDataBuilder = new StringBuilder();

                // The TreeMap's length-then-text order makes "10" come after "9", so segments join
                // in numeric index order.
                for (String blockDataIndex : indexedBlockData.keySet()) {
                    String blockDataSegment = indexedBlockData.get(blockDataIndex);

                    blockDataBuilder.append(blockDataSegment);
                }

                Logger.trace(TAG, "block data: " + blockDataBuilder.toString() + ", id: " + identifier);

                Map<String, String> reassembledBlockDataMap = new HashMap<>();

                reassembledBlockDataMap.put(BC_BLOCK_DATA_KEY, blockDataBuilder.toString());
                reassembledBlockDataMap.put(BC_BLOCK_DATA_IDENTIFIER_KEY, identifier);
                reassembledBlockDataMap.put(BC_BLOCK_DATA_TYPE_KEY, type);
                reassembledBlockDataMap.put(BC_BLOCK_DATA_ENCODING_KEY, encoding);
                // The completion time is kept as epoch milliseconds in string form, like every
                // other value in the record.
                reassembledBlockDataMap.put(BC_BLOCK_DATA_REASSEMBLED_AT_KEY, String.valueOf(System.currentTimeMillis()));

                reassembledBlockData.add(reassembledBlockDataMap);

                // Clearing the partial message makes the next segment start a new one. Later
                // segments of the identifier just finished are dropped by the check at the top.
                partialBlockData = null;
            }
        }
    }

    /**
     * Returns every finished record whose parsed type equals type.getValue(), in the order they
     * finished. It iterates over a copy of the list so that appends made during the scan do not
     * disturb it.
     */
    public List<Map<String, String>> reassembledBlockDataWithDataType(BCBlockDataType type) {

        List< Map<String, String> > blockData = new ArrayList<>();
        List< Map<String, String> > reassembledBlockDataCopy = new ArrayList<>(reassembledBlockData);

        for (Map<String, String> reassembledBlockData : reassembledBlockDataCopy) {
            String dataType = reassembledBlockData.get(BC_BLOCK_DATA_TYPE_KEY);

            if (dataType != null) {
                // A record whose type string is not numeric makes Integer.parseInt throw here.
                // Records without a type are skipped.
                if (Integer.parseInt(dataType) == type.getValue()) {
                    blockData.add(reassembledBlockData);
                }
            }
        }

        return blockData;
    }

    /**
     * Returns the most recently finished record of the given type by scanning a copy from the end,
     * or null if none matches.
     */
    public Map<String, String> lastReassembledBlockDataWithDataType(BCBlockDataType type) {
        // loop through in reverse
        List<Map<String, String>> reassembledBlockDataCopy = new ArrayList<>(reassembledBlockData);
        for (int i=reassembledBlockDataCopy.size()-1; i>=0; i--) {
            Map<String, String> reassembledBlockData = reassembledBlockDataCopy.get(i);
            String dataType = reassembledBlockData.get(BC_BLOCK_DATA_TYPE_KEY);

            if (dataType != null) {
                if (Integer.parseInt(dataType) == type.getValue()) {
                    return reassembledBlockData;
                }
            }
        }

        return null;
    }

    /**
     * Returns the live map, not a copy. The lock covers only the read of the reference, so callers
     * that walk the map or change it work outside mAdDataLock.
     */
    public Map<String, Map<String, String>> getAdData() {
        synchronized(mAdDataLock) {
            return mAdData;
        }
    }

    /**
     * Compares case-insensitively against the ValteNor iBeacon, secure and sphynx keys only.
     * New-born and block-data keys are not counted, unlike in isBlueCat.
     */
    public boolean isValteNorAdDataTypeKey(String adDataTypeKey) {
        boolean isValteNorAdDataTypeKey = false;

        if (BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY.equalsIgnoreCase(adDataTypeKey)
                || BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY.equalsIgnoreCase(adDataTypeKey)
                || BC_AD_DATA_TYPE_VALTENOR_SPHYNX_KEY.equalsIgnoreCase(adDataTypeKey)) {
            isValteNorAdDataTypeKey = true;
        }

        return isValteNorAdDataTypeKey;
    }

    /**
     * Called from setAdData while mAdDataLock is held, after the new ad replaces the old one.
     * adData is the stored copy and previousAdData is the ad it replaced, or null for the first ad
     * of that type.
     */
    public void updatedToAdData(Map<String, String> adData, Map<String, String> previousAdData, String adDataTypeKey) {
        // Only the ValteNor iBeacon, secure and sphynx entries feed verification. New-born and
        // block-data entries are stored but never checked here.
        if (!isValteNorAdDataTypeKey(adDataTypeKey)) {
            return;
        }

        // A missing or non-numeric previous sequence number leaves this null, and then no sequence
        // comparison is made for the new ad.
        Integer previousSequenceNumberInteger = null;

        if (previousAdData != null) {
            if (previousAdData.get(BC_AD_DATA_SEQUENCE_NUMBER_KEY) != null) {
                try {
                    previousSequenceNumberInteger = Integer.parseInt(previousAdData.get(BC_AD_DATA_SEQUENCE_NUMBER_KEY));
                } catch (NumberFormatException e) {
                    Logger.trace(TAG, "position 3:%s", e.toString());
                }
            }
        }

        // Detected attack does not clear itself: no later ad changes the status. Only a direct
        // setVerificationStatus or needsToRediscoverPeripheral resets it.
        if (this.getVerificationStatus() == BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK) {
            return;
        }

        // A null ad stops the clock that limits how long a sequence number may stay unchanged, so
        // the next secure ad starts a fresh 305-second window.
        if (adData == null) {
            setSequenceNumberChangedAt(null);
            return;
        }

        Integer adDataTypeInt = null;
        String adDataType = adData.get(BC_VALTENOR_AD_DATA_TYPE_KEY);

        // A ValteNor ad with no type value is treated as an attack rather than ignored.
        if (adDataType == null) {
            setVerificationStatus(BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
            setVerifiedAt(null);
            return;
        }

        // A non-numeric type is only logged, and the null Integer is still passed to
        // BeaconUtils.toAdType below.
        try {
            adDataTypeInt = Integer.parseInt(adDataType);
        } catch (NumberFormatException e) {
            Logger.trace(TAG, "position 4:%s", e.toString());
        }

        BCBeaconAdType adTypeInteger = BeaconUtils.toAdType(adDataTypeInt);

        // iBeacon ads verify a beacon only from NOT_VERIFIED, and their sequence numbers are never
        // checked.
        if (adTypeInteger == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_2 || adTypeInteger == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_3 || adTypeInteger == BCBeaconAdType.BC_BEACON_AD_TYPE_IBEACON_4) {
            if (getVerificationStatus() == BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED) {
                setVerificationStatus(BCVerificationStatus.BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_IBEACON_AD);
                setVerifiedAt(new Date());
            }
        }
        else if (adTypeInteger == BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_1 || adTypeInteger == BCBeaconAdType.BC_BEACON_AD_TYPE_SECURE_2) {
            // Only secure ads carry the sequence number, and an ad without one is treated as an
            // attack.
            String sequenceNumberString = adData.get(BC_AD_DATA_SEQUENCE_NUMBER_KEY);

            if (sequenceNumberString == null) {
                setVerificationStatus(BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                setVerifiedAt(null);
                return;
            }

            // A non-numeric sequence number makes Integer.parseInt throw out of setAdData, after
            // the ad has already been stored.
            int sequenceNumberInteger = Integer.parseInt(sequenceNumberString);

            // The first secure ad starts the unchanged-sequence clock, so a beacon stuck on one
            // number is flagged 305 seconds later.
            if (getSequenceNumberChangedAt() == null) {
                setSequenceNumberChangedAt(new Date());
            }

            // The first secure ad verifies the beacon without any comparison. Sequence numbers are
            // checked only on later secure ads where the replaced ad held a numeric sequence
            // number.
            if (getVerificationStatus() == BCVerificationStatus.BC_VERIFICATION_STATUS_NOT_VERIFIED) {
                setVerificationStatus(BCVerificationStatus.BC_VERIFICATION_STATUS_VERIFIED_VIA_VALTENOR_SECURE_AD);
                setVerifiedAt(new Date());
            } else if (previousSequenceNumberInteger != null) {

                if (sequenceNumberInteger == previousSequenceNumberInteger) { // make sure sequence changes after certain amount of time pass
                    // Example: if the sequence number is still the same 305001 ms after the clock
                    // was last reset, the status becomes detected attack. A repeat inside that
                    // window is accepted.
                    if ((System.currentTimeMillis() - getSequenceNumberChangedAt().getTime()) > BC_SEQUENCE_NUMBER_MUST_CHANGE_BEFORE_MILLISECONDS) {
                        setVerificationStatus(BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                        setVerifiedAt(null);
                    }
                }
                else if (sequenceNumberInteger > previousSequenceNumberInteger) {
                    // Forward step. Example: from 100 to 150 gives 50/32767 ≈ 0.0015, which is
                    // accepted; from 100 to 200 gives 100/32767 ≈ 0.0031, which exceeds the 0.002
                    // leeway and marks an attack.
                    setSequenceNumberChangedAt(new Date());

                    int difference = sequenceNumberInteger - previousSequenceNumberInteger;
                    float percentage = (float)difference/32767.0f;

                    if (percentage > BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY) {
                        setVerificationStatus(BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                        setVerifiedAt(null);
                    }
                } else {
                    // A lower number is treated as a wrap past 32767, and the forward distance is
                    // measured as 1 minus the backward gap. From 32760 to 10: 1 − 32750/32767 ≈
                    // 0.0005, accepted. From 32700 to 30: 1 − 32670/32767 ≈ 0.0030, an attack.
                    setSequenceNumberChangedAt(new Date());

                    int difference = previousSequenceNumberInteger - sequenceNumberInteger;
                    float percentage = 1.0f - ((float)difference/32767.0f);

                    if (percentage > BC_SEQUENCE_NUMBER_DIFFERENCE_LEEWAY) {
                        setVerificationStatus(BCVerificationStatus.BC_VERIFICATION_STATUS_DETECTED_ATTACK);
                        setVerifiedAt(null);
                    }
                }
            }
        }
    }

    /**
     * Returns the stored inner map itself. removeAllAdData empties it in place, so a caller
     * holding it sees it go empty.
     */
    public Map<String, String> getAdDataForAdDataTypeKey(String adDataTypeKey) {
        synchronized(mAdDataLock) {
            return mAdData.get(adDataTypeKey);
        }
    }

    /**
     * Copies each inner map into this beacon and replaces entries of the same type; other types
     * are kept. Unlike setAdData, it neither reassembles block data nor runs verification.
     */
    public void copyAdData(Map<String, Map<String, String>> adData) {
        synchronized(mAdDataLock) {
            for (String key : adData.keySet()) {
                Map<String, String> keyAdData = adData.get(key);
                keyAdData = new HashMap<>(keyAdData);
                mAdData.put(key, keyAdData);
            }
        }
    }

    /**
     * Each inner map is emptied before the outer map is cleared, so inner maps already handed out
     * by getAdDataForAdDataTypeKey become empty too.
     */
    public void removeAllAdData() {
        synchronized(mAdDataLock) {
            Collection<Map<String, String>> adDataSets = mAdData.values();

            for (Map<String, String> adData : adDataSets) {
                adData.clear();
            }

            mAdData.clear();
        }
    }

    /**
     * After this call, the next secure ad sees a replaced ad with no sequence number, so that ad
     * skips the sequence comparison.
     */
    public void removeSequenceNumberFromAdData() {
        synchronized(mAdDataLock) {
            Map<String, String> adData = mAdData.get(BC_AD_DATA_TYPE_VALTENOR_SECURE_KEY);

            if (adData != null) {
                adData.remove(BC_AD_DATA_SEQUENCE_NUMBER_KEY);
            }
        }
    }

    /**
     * Removes the whole entry for one type. Lookups then act as if that type was never received.
     */
    public void remoteAdDataForAdDataTypeKey(String adDataTypeKeyKey) {
        synchronized(mAdDataLock) {
            mAdData.remove(adDataTypeKeyKey);
        }
    }

    public void setSequenceNumberChangedAt(Date sequenceNumberChangedAt) {
        synchronized(mSequenceNumberChangedAtLock) {
            this.sequenceNumberChangedAt = sequenceNumberChangedAt;
        }
    }

    public Date getSequenceNumberChangedAt() {
        synchronized(mSequenceNumberChangedAtLock) {
            return sequenceNumberChangedAt;
        }
    }

    /**
     * The entry point for every parsed ad. It runs block reassembly first, then stores a copy
     * under the type key, then runs verification against the ad it replaced, under mAdDataLock.
     */
    public void setAdData(Map<String, String> adData, String adDataTypeKey) {
        // Reassembly works on the caller's map and runs before mAdDataLock is taken. An exception
        // thrown here stops the ad from being stored.
        if (BC_AD_DATA_TYPE_VALTENOR_BLOCK_DATA_KEY.equals(adDataTypeKey)) {
            reassembleBlockDataWithAdData(adData);
        }

        synchronized(mAdDataLock) {
            // The old ad must be read before put replaces it, because verification compares
            // sequence numbers between the two.
            Map<String, String> previousAdData = mAdData.get(adDataTypeKey);

            // The copy means later changes the caller makes to its own map do not reach the stored
            // ad.
            adData = new HashMap<>(adData); // copy

            mAdData.put(adDataTypeKey, adData);

            updatedToAdData(adData, previousAdData, adDataTypeKey);
        }
    }

    /**
     * All four comparisons use the firmware version from the newest ValteNor ad and the sign from
     * StringUtils.compareVersions. When no ad carries a version, every one returns false, so
     * "greater" and "less" can both be false together.
     */
    public boolean isFirmwareVersionFromAdDataGreaterThanVersion(String version) {
        boolean isFirmwareVersionFromAdDataGreaterThanVersion = false;

        String firmwareVersionFromAd = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);

        if (firmwareVersionFromAd != null) {
            int comparison = StringUtils.compareVersions(firmwareVersionFromAd, version);

            if (comparison > 0) {
                isFirmwareVersionFromAdDataGreaterThanVersion = true;
            }
        }

        return isFirmwareVersionFromAdDataGreaterThanVersion;
    }

    public boolean isFirmwareVersionFromAdDataGreaterThanOrEqualVersion(String version) {
        boolean isFirmwareVersionFromAdDataGreaterThanOrEqualVersion = false;

        String firmwareVersionFromAd = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);

        if (firmwareVersionFromAd != null) {
            int comparison = StringUtils.compareVersions(firmwareVersionFromAd, version);

            if (comparison >= 0) {
                isFirmwareVersionFromAdDataGreaterThanOrEqualVersion = true;
            }
        }

        return isFirmwareVersionFromAdDataGreaterThanOrEqualVersion;
    }

    public boolean isFirmwareVersionFromAdDataLessThanVersion(String version) {
        boolean isFirmwareVersionFromAdDataLessThanVersion = false;

        String firmwareVersionFromAd = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);

        if (firmwareVersionFromAd != null) {
            int comparison = StringUtils.compareVersions(firmwareVersionFromAd, version);

            if (comparison < 0) {
                isFirmwareVersionFromAdDataLessThanVersion = true;
            }
        }

        return isFirmwareVersionFromAdDataLessThanVersion;
    }

    public boolean isFirmwareVersionFromAdDataLessThanOrEqualVersion(String version) {
        boolean isFirmwareVersionFromAdDataLessThanVersion = false;

        String firmwareVersionFromAd = getStringFromLatestValteNorAdDataForKey(BC_AD_DATA_FIRMWARE_VERSION_KEY);

        if (firmwareVersionFromAd != null) {
            int comparison = StringUtils.compareVersions(firmwareVersionFromAd, version);

            if (comparison <= 0) {
                isFirmwareVersionFromAdDataLessThanVersion = true;
            }
        }

        return isFirmwareVersionFromAdDataLessThanVersion;
    }

    /**
     * Wraps the description in a BCError with code -1 and a one-entry dictionary keyed
     * "com.valtenor.BCBeacon+Updates".
     */
    public BCError getErrorWithDescription(String description) {

        Map<String, String> errorDictionary = new HashMap<String, String>();
        errorDictionary.put("com.valtenor.BCBeacon+Updates",description);

        return new BCError(-1,description, errorDictionary);
    }
}
