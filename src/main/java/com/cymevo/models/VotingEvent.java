/*
 * Read-only voting of one presentation: its id, title, active flag and questions.
 */
package com.cymevo.models;

import com.cymevo.models.apiResponseModels.VotingQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * The audience voting of one presentation.
 */
public class VotingEvent {
    private int id;
    private int presentationId;
    private String title;
    private boolean active;
    private List<VotingQuestion> questions;

    public int getId() {
        return id;
    }

    public int getPresentationId() {
        return presentationId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Never null: a missing question list gives a new empty list, which is not stored, so adding
     * to it changes nothing.
     */
    public List<VotingQuestion> getQuestions() {
        return questions == null ? new ArrayList<>() : questions;
    }
}
