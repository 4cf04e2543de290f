/*
 * Binds the profile screen, whose single field is its nested content section bound through
 * ContentProfileBinding against the view with id content.
 */
package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import io.navus.timm2021.R;

/** Binding of layout/activity_profile.xml, as the data-binding compiler generates it. */
public class ActivityProfileBinding extends ViewDataBinding {
    public final ContentProfileBinding content;

    private ActivityProfileBinding(View root) {
        super(root);
        content = ContentProfileBinding.bind(root.findViewById(R.id.content));
    }

    public static ActivityProfileBinding bind(View root) {
        return new ActivityProfileBinding(root);
    }
}
