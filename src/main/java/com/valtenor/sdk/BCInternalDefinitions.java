package com.valtenor.sdk;

class BCInternalDefinitions {
    /** What caching an object from an advertisement or an API result did. */
    enum BCCachingStatus {
        BC_CACHING_STATUS_SKIPPED, BC_CACHING_STATUS_CACHED, BC_CACHING_STATUS_SYNCED, BC_CACHING_STATUS_CACHED_AND_SYNCED
    }
}
