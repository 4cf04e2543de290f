/*
 * Request body with presentation ids and a conference id; it has only a constructor and no
 * getters.
 */
package com.cymevo.models.apiPostModels;

import java.util.List;

public class TimelineIds {
    private List<Integer> presentationIds;
    private Integer conferenceId;

    public TimelineIds(List<Integer> presentationIds, Integer conferenceId) {
        this.presentationIds = presentationIds;
        this.conferenceId = conferenceId;
    }
}
