/*
 * Looks up the home screen's app bar, title, logo and content view by id once. It also wraps the
 * included header and content layouts in their own bindings, so callers reach nested views through
 * header and content.
 */
package y2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

import bindings.HeaderAvatarBinding;

import io.navus.timm2021.R;

/** Binding of layout/activity_home.xml, as the data-binding compiler generates it. */
public class HomeActivityBinding extends ViewDataBinding {
    public final AppBarLayout appBar;
    public final TextView title;
    public final ImageView logo;
    public final View contentView;
    public final HeaderAvatarBinding header;
    public final ContentHomeBinding content;

    private HomeActivityBinding(View root) {
        super(root);
        appBar = root.findViewById(R.id.app_bar);
        title = root.findViewById(R.id.title);
        logo = root.findViewById(R.id.logo);
        contentView = root.findViewById(R.id.content_view);
        // Each nested binding is built from the included root found here, so its lookups search
        // only that subtree.
        header = HeaderAvatarBinding.bind(root.findViewById(R.id.header));
        content = ContentHomeBinding.bind(root.findViewById(R.id.content));
    }

    public static HomeActivityBinding bind(View root) {
        return new HomeActivityBinding(root);
    }
}
