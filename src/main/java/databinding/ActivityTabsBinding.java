/*
 * Binds the tabs screen's tab layout, progress bar and view pager to final fields, each found once
 * by id under the given root. The constructor is private, so bind is the only entry point.
 */
package databinding;

import android.view.View;
import android.widget.ProgressBar;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import io.navus.timm2021.R;

/** Binding of layout/activity_tabs.xml, as the data-binding compiler generates it. */
public class ActivityTabsBinding extends ViewDataBinding {
    public final TabLayout tabLayout;
    public final ProgressBar progressBar;
    public final ViewPager viewPager;

    private ActivityTabsBinding(View root) {
        super(root);
        tabLayout = root.findViewById(R.id.tab_layout);
        progressBar = root.findViewById(R.id.progress_bar);
        viewPager = root.findViewById(R.id.view_pager);
    }

    public static ActivityTabsBinding bind(View root) {
        return new ActivityTabsBinding(root);
    }
}
