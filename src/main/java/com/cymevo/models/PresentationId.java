/*
 * Holds one presentation id, the item type of ConferenceService.getRecommendations.
 */
package com.cymevo.models;

public class PresentationId {
    private int presentationId;

    public int getPresentationId() {
        return presentationId;
    }
}
