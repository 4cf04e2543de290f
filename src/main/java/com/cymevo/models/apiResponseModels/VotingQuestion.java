package com.cymevo.models.apiResponseModels;

import java.util.ArrayList;
import java.util.List;

/**
 * A question with its answers; votes (one count per answer) is filled in results only.
 */
public class VotingQuestion {
    private int id;
    private String question;
    private boolean multiple;
    private List<String> answers;
    private List<Integer> votes;

    public int getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public List<String> getAnswers() {
        return answers == null ? new ArrayList<>() : answers;
    }

    public List<Integer> getVotes() {
        return votes == null ? new ArrayList<>() : votes;
    }
}
