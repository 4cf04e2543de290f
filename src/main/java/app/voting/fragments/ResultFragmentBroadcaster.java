/*
 * Forwards results, close requests and id selections to result fragments. Unlike the base class,
 * it uses two separate checks, so a fragment that is both a ResultFragment and a
 * ResultListFragment receives both calls.
 */
package app.voting.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import a5.ResultListFragment;
import o5.ResultFragment;

public class ResultFragmentBroadcaster extends FragmentBroadcaster {

    public ResultFragmentBroadcaster(FragmentManager fm) {
        super(fm);
    }

    /**
     * Both fragment types get the same favourite and ignore lists.
     */
    public void dispatchResults(List<String> resultFavourite, List<String> resultIgnore) {
        for (Fragment fragment : getFragments()) {
            if (fragment instanceof ResultFragment)
                ((ResultFragment) fragment).showResults(resultFavourite, resultIgnore);
            if (fragment instanceof ResultListFragment)
                ((ResultListFragment) fragment).showResults(resultFavourite, resultIgnore);
        }
    }

    public void dispatchClose() {
        for (Fragment fragment : getFragments()) {
            if (fragment instanceof ResultFragment)
                ((ResultFragment) fragment).close();
            if (fragment instanceof ResultListFragment)
                ((ResultListFragment) fragment).close();
        }
    }

    /**
     * Only ResultFragment receives ids; ResultListFragment instances are left unchanged.
     */
    public void dispatchIds(ArrayList<Integer> ids) {
        for (Fragment fragment : getFragments())
            if (fragment instanceof ResultFragment)
                ((ResultFragment) fragment).setSelection(ids);
    }
}
