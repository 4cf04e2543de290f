/*
 * Typed fields for the congress info screen, a ViewPager and a TabLayout found by id under the
 * root passed to bind; this class only holds them and does not link the tabs to the pages.
 */
package bindings;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.navus.timm2021.R;

/** Binding of layout/activity_congress.xml, as the data-binding compiler generates it. */
public class InfoBinding extends ViewDataBinding {
    public final ViewPager viewPager;
    public final TabLayout tabLayout;

    private InfoBinding(View root) {
        super(root);
        viewPager = root.findViewById(R.id.view_pager);
        tabLayout = root.findViewById(R.id.tab_layout);
    }

    public static InfoBinding bind(View root) {
        return new InfoBinding(root);
    }
}
