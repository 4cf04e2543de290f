package com.valtenor.sdk;

/**
 * Base of the filters a BCTrigger runs over the ranged beacons.
 */
public abstract class BCEventFilter implements IBCEventFilter {
    /** Filters that return true also run when earlier filters left no beacons. */
    public boolean shouldApplyFilterWhenNoBeaconsRemaining() {
        return false;
    }
}
