/*
 * Has the same fields and constructor as TimelineIds and adds nothing; it differs only by its
 * type.
 */
package com.cymevo.models.apiPostModels;

import java.util.List;

public class TimelineRemoveIds extends TimelineIds {

    public TimelineRemoveIds(List<Integer> presentationIds, Integer conferenceId) {
        super(presentationIds, conferenceId);
    }
}
