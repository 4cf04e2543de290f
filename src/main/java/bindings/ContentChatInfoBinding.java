/*
 * Typed fields for the chat info content: a ViewPager, a TabLayout and an activate button kept as
 * a plain View, each found by id under the root passed to bind. ChatIntroBinding builds it from
 * its content include.
 */
package bindings;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.navus.timm2021.R;

/** Binding of layout/content_chat_info.xml, as the data-binding compiler generates it. */
public class ContentChatInfoBinding extends ViewDataBinding {
    public final ViewPager viewPager;
    public final TabLayout tabLayout;
    public final View activateButton;

    private ContentChatInfoBinding(View root) {
        super(root);
        viewPager = root.findViewById(R.id.view_pager);
        tabLayout = root.findViewById(R.id.tab_layout);
        activateButton = root.findViewById(R.id.activate_button);
    }

    public static ContentChatInfoBinding bind(View root) {
        return new ContentChatInfoBinding(root);
    }
}
