/*
 * Binds the about screen's top banner and its nested content section to final fields. The content
 * view found by id gets its own ContentAboutBinding, so its lookups search only that subtree. The
 * private constructor makes bind the only way to build one.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import io.navus.timm2021.R;

/** Binding of layout/activity_about.xml, as the data-binding compiler generates it. */
public class ActivityAboutBinding extends ViewDataBinding {
    public final ContentAboutBinding content;
    public final ImageView topBanner;

    private ActivityAboutBinding(View root) {
        super(root);
        content = ContentAboutBinding.bind(root.findViewById(R.id.content));
        topBanner = root.findViewById(R.id.top_banner);
    }

    public static ActivityAboutBinding bind(View root) {
        return new ActivityAboutBinding(root);
    }
}
