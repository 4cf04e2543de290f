/*
 * Forwards start and event-display calls to each EventFragment among the pager's fragments. Other
 * fragment types are skipped, and the call order follows getFragments.
 */
package app.voting.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cymevo.models.VotingEvent;

import q5.EventFragment;

public class EventFragmentBroadcaster extends FragmentBroadcaster {

    public EventFragmentBroadcaster(FragmentManager fm) {
        super(fm);
    }

    public void dispatchStart() {
        for (Fragment fragment : getFragments()) {
            if (fragment instanceof EventFragment)
                ((EventFragment) fragment).start();
        }
    }

    /**
     * Every EventFragment receives the same event and info text; nothing is filtered per fragment.
     */
    public void dispatchEvent(VotingEvent votingEvent, String info) {
        for (Fragment fragment : getFragments()) {
            if (fragment instanceof EventFragment)
                ((EventFragment) fragment).showEvent(votingEvent, info);
        }
    }
}
