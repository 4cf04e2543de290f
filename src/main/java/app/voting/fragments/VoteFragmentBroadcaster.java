/*
 * Sends a vote selection only to FilterableFragment instances. Unlike dispatchSelection, fragments
 * that are only FragmentFormatter are skipped.
 */
package app.voting.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import k5.FilterableFragment;

public class VoteFragmentBroadcaster extends FragmentBroadcaster {

    public VoteFragmentBroadcaster(FragmentManager fm) {
        super(fm);
    }

    public void dispatchVoteSelection(ArrayList<Integer> selection) {
        for (Fragment fragment : getFragments())
            if (fragment instanceof FilterableFragment)
                ((FilterableFragment) fragment).setSelection(selection);
    }
}
