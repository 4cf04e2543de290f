package com.cymevo.models.apiPostModels;

import java.util.List;

/**
 * The positions of the chosen answers.
 */
public class VotePost {
    private List<Integer> answers;

    public VotePost(List<Integer> answers) {
        this.answers = answers;
    }
}
