/*
 * Binds the voting screen's title, a ViewPager2 pager, a tab layout and a separate classic
 * ViewPager for results. Each is found once by id under the given root. The two pager fields use
 * different widget classes, so each needs its own adapter type.
 */
package databinding;

import android.view.View;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;
import io.navus.timm2021.R;

/** Binding of layout/activity_voting.xml, as the data-binding compiler generates it. */
public class ActivityVotingBinding extends ViewDataBinding {
    public final TextView titleText;
    public final ViewPager2 pager;
    public final TabLayout tabLayout;
    /**
     * A classic ViewPager, unlike pager above, which is a ViewPager2.
     */
    public final ViewPager resultsPager;

    private ActivityVotingBinding(View root) {
        super(root);
        titleText = root.findViewById(R.id.title_text);
        pager = root.findViewById(R.id.pager);
        tabLayout = root.findViewById(R.id.tab_layout);
        resultsPager = root.findViewById(R.id.results_pager);
    }

    public static ActivityVotingBinding bind(View root) {
        return new ActivityVotingBinding(root);
    }
}
