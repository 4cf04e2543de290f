/*
 * Typed access to the exhibitor screen: the banner image found by id, and the included content
 * layout wrapped in ContentExhibitorBinding, which in turn wraps its list, refresh control and
 * empty state.
 */
package bindings;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import io.navus.timm2021.R;

/** Binding of layout/activity_exhibitor.xml, as the data-binding compiler generates it. */
public class ActivityExhibitorBinding extends ViewDataBinding {
    public final ImageView banner;
    public final ContentExhibitorBinding content;

    private ActivityExhibitorBinding(View root) {
        super(root);
        banner = root.findViewById(R.id.banner);
        content = ContentExhibitorBinding.bind(root.findViewById(R.id.content));
    }

    public static ActivityExhibitorBinding bind(View root) {
        return new ActivityExhibitorBinding(root);
    }
}
