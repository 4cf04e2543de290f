/*
 * Serves a fixed list of fragment instances to a ViewPager2. Position n maps to the nth fragment
 * added, and the item count is the list size.
 */
package app.voting.fragments;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentListAdapter extends FragmentStateAdapter {
    private final List<Fragment> fragments = new ArrayList<>();

    /**
     * Package-private, so only classes in this package, such as QuestionPagerAdapter, can
     * construct it.
     */
    FragmentListAdapter(@NonNull androidx.fragment.app.FragmentActivity fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the stored instance rather than building a new one. A position at or past the
        // list size throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }
}
