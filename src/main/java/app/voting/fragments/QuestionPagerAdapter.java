/*
 * Adds a way to push a question into the fragment already stored at a pager position.
 */
package app.voting.fragments;

import androidx.annotation.NonNull;

import com.cymevo.models.apiResponseModels.VotingQuestion;

import p5.VotingQuestionFragment;

public class QuestionPagerAdapter extends FragmentListAdapter {

    public QuestionPagerAdapter(@NonNull androidx.fragment.app.FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    /**
     * createFragment here only fetches the stored fragment. The fragment at that position must be
     * a VotingQuestionFragment, or the cast throws, and a null position fails when it is unboxed.
     */
    public void showQuestion(VotingQuestion question, Integer position) {
        ((VotingQuestionFragment) createFragment(position)).setQuestion(question);
    }
}
