/*
 * Base pager adapter that forwards filter, refresh and selection calls to its fragments. Each
 * fragment is checked as a FragmentFormatter first and only otherwise as a FilterableFragment, so
 * a fragment of both types gets one call. Fragments of neither type are ignored.
 */
package app.voting.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import f5.FragmentFormatter;
import k5.FilterableFragment;

public class FragmentBroadcaster extends ViewPagerAdapter {

    public FragmentBroadcaster(FragmentManager fm) {
        super(fm);
    }

    public void dispatchFilter(String filterBy, Boolean isAsc, Boolean isByFullName) {
        // The else-if means a fragment implementing both interfaces is filtered only through
        // FragmentFormatter.
        for (Fragment fragment : getFragments())
            if (fragment instanceof FragmentFormatter)
                ((FragmentFormatter) fragment).applyFilter(filterBy, isAsc, isByFullName);
            else if (fragment instanceof FilterableFragment)
                ((FilterableFragment) fragment).applyFilter(filterBy, isAsc, isByFullName);
    }

    public void dispatchRefresh() {
        for (Fragment fragment : getFragments())
            if (fragment instanceof FragmentFormatter)
                ((FragmentFormatter) fragment).refresh();
            else if (fragment instanceof FilterableFragment)
                ((FilterableFragment) fragment).refresh();
    }

    /**
     * Each matching fragment receives the same list instance.
     */
    public void dispatchSelection(ArrayList<Integer> selection) {
        for (Fragment fragment : getFragments())
            if (fragment instanceof FragmentFormatter)
                ((FragmentFormatter) fragment).setSelection(selection);
            else if (fragment instanceof FilterableFragment)
                ((FilterableFragment) fragment).setSelection(selection);
    }
}
