/*
 * Picks, from the given filter context, the beacons that an event should apply to.
 */
package com.valtenor.sdk;

import java.util.List;

public interface IBCEventFilter {
    List<? extends BCBeacon> filterBeaconsForEvent(BCEventFilterContext context);
}
