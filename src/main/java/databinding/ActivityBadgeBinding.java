/*
 * Binds the badge screen's root layout, top banner and nested content section to final fields.
 * Each lookup runs once inside bind, the only entry point since the constructor is private.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;

import io.navus.timm2021.R;

/** Binding of layout/activity_badge.xml, as the data-binding compiler generates it. */
public class ActivityBadgeBinding extends ViewDataBinding {
    public final RelativeLayout rootLayout;
    public final ImageView topBanner;
    public final ContentBadgeBinding content;

    private ActivityBadgeBinding(View root) {
        super(root);
        rootLayout = root.findViewById(R.id.root_layout);
        topBanner = root.findViewById(R.id.top_banner);
        // The badge form's views are looked up inside the content subtree, through
        // ContentBadgeBinding, rather than across the whole root.
        content = ContentBadgeBinding.bind(root.findViewById(R.id.content));
    }

    public static ActivityBadgeBinding bind(View root) {
        return new ActivityBadgeBinding(root);
    }
}
