/*
 * Sends an answer list to every AnswerFragment the pager holds and ignores all other fragments.
 */
package app.voting.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import y4.AnswerFragment;

public class AnswerFragmentBroadcaster extends FragmentBroadcaster {

    public AnswerFragmentBroadcaster(FragmentManager fm) {
        super(fm);
    }

    public void dispatchAnswers(ArrayList<Integer> answers) {
        // Each matching fragment receives the same list instance.
        for (Fragment fragment : getFragments())
            if (fragment instanceof AnswerFragment)
                ((AnswerFragment) fragment).setAnswers(answers);
    }
}
