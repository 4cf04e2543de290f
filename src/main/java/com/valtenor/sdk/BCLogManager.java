package com.valtenor.sdk;

import android.util.SparseIntArray;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the SDK's log level per log type and maps class tags to log types.
 */
public class BCLogManager {
    /** Off. */
    public static final int BC_LOG_LEVEL_NONE = 0;

    /** Log less. */
    public static final int BC_LOG_LEVEL_LESS = 1;

    /** Log medium. */
    public static final int BC_LOG_LEVEL_MEDIUM = 2;

    /** Log more. */
    public static final int BC_LOG_LEVEL_MORE = 3;

    /** Unknown types. */
    public static final int BC_LOG_TYPE_UNKNOWN = 0;

    /** Network log type. */
    public static final int BC_LOG_TYPE_NETWORK = 2;

    /** Scanner log type. */
    public static final int BC_LOG_TYPE_SCANNER = 1;

    /** Ranger log type. */
    public static final int BC_LOG_TYPE_RANGER = 4;

    private static final List<String> mNetworkClasses = Arrays.asList("BCClientResourceManager", "BCClientResource");
    private static final List<String> mScannerClasses = Arrays.asList("ValteNorSDK", "ValteNorSDKService", "ValteNorBLEScheduledScanner", "ValteNorBLEScanner", "ValteNorBLEScannerJellyBean", "ValteNorBLEScannerScheduledLollipop");
    /**
     * Log types are bit flags: SCANNER 1, NETWORK 2, RANGER 4. UNKNOWN is 0 and matches no bit, so
     * setLogLevel never changes its level from NONE.
     */
    private static final List<String> mRangerClasses = Arrays.asList("BCBeaconRanger", "BCBeaconManagerInternal");
    /**
     * One slot for each of the four types, and all start at NONE.
     */
    private SparseIntArray mTypeArray = new SparseIntArray(4);
    private ConcurrentHashMap<String, Integer> mTagsForLevel;

    private BCLogManager() {
        mTypeArray.put(BC_LOG_TYPE_UNKNOWN, BC_LOG_LEVEL_NONE);
        mTypeArray.put(BC_LOG_TYPE_NETWORK, BC_LOG_LEVEL_NONE);
        mTypeArray.put(BC_LOG_TYPE_SCANNER, BC_LOG_LEVEL_NONE);
        mTypeArray.put(BC_LOG_TYPE_RANGER, BC_LOG_LEVEL_NONE);
        mTagsForLevel = new ConcurrentHashMap<String, Integer>(64);
    }

    // design pattern: static initialization
    public static BCLogManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * A type with no entry reads as NONE.
     */
    int getLogLevelForType(int type) {
        return mTypeArray.get(type, BC_LOG_LEVEL_NONE);
    }

    /**
     * The result for each tag is cached, including UNKNOWN. The class lists do not overlap, so the
     * check order never changes the result. Two threads resolving the same new tag just store the
     * same value.
     */
    int getLogTypeForClass(String tag) {
        Integer type = mTagsForLevel.get(tag);
        // if already cached
        if (type != null) return type;

        if (mScannerClasses.contains(tag)) {
            mTagsForLevel.put(tag, BC_LOG_TYPE_SCANNER);
            return BC_LOG_TYPE_SCANNER;
        }

        if (mNetworkClasses.contains(tag)) {
            mTagsForLevel.put(tag, BC_LOG_TYPE_NETWORK);
            return BC_LOG_TYPE_NETWORK;
        }

        if (mRangerClasses.contains(tag)) {
            mTagsForLevel.put(tag, BC_LOG_TYPE_RANGER);
            return BC_LOG_TYPE_RANGER;
        }

        mTagsForLevel.put(tag, BC_LOG_TYPE_UNKNOWN);
        return BC_LOG_TYPE_UNKNOWN;
    }

    /**
     * Sets the log level for every log type whose bit is set in bcType.
     * Combine BC_LOG_TYPE_NETWORK, BC_LOG_TYPE_SCANNER and BC_LOG_TYPE_RANGER
     * with a bitwise-or to set several types at once.
     *
     * @param bcType bitwise-or of BC_LOG_TYPE_* values
     * @param level one of the BC_LOG_LEVEL_* values
     */
    public void setLogLevel(int bcType, int level) {
        // Example: bcType 5 (SCANNER | RANGER) sets scanner and ranger and leaves network
        // unchanged.
        if ((bcType & BC_LOG_TYPE_NETWORK) == BC_LOG_TYPE_NETWORK)
            mTypeArray.put(BC_LOG_TYPE_NETWORK, level);

        if ((bcType & BC_LOG_TYPE_SCANNER) == BC_LOG_TYPE_SCANNER)
            mTypeArray.put(BC_LOG_TYPE_SCANNER, level);

        if ((bcType & BC_LOG_TYPE_RANGER) == BC_LOG_TYPE_RANGER)
            mTypeArray.put(BC_LOG_TYPE_RANGER, level);
    }

    // design pattern: static members lazy holder
    static class InstanceHolder {
        /**
         * Created on the first getInstance call.
         */
        public static BCLogManager instance = new BCLogManager();
    }
}
