/*
 * Typed fields for the delegate details screen: photo, name, title and institution views found by
 * id under the root passed to bind, which is the only way to build it because the constructor is
 * private. The content include gets its own ContentDelegateDetailsBinding, reached through
 * content.
 */
package bindings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import io.navus.timm2021.R;

/** Binding of layout/activity_delegate_details.xml, as the data-binding compiler generates it. */
public class ActivityDelegateDetailsBinding extends ViewDataBinding {
    public final ImageView photo;
    public final TextView name;
    public final TextView title;
    public final TextView institution;
    public final ContentDelegateDetailsBinding content;

    private ActivityDelegateDetailsBinding(View root) {
        super(root);
        photo = root.findViewById(R.id.photo);
        name = root.findViewById(R.id.name);
        title = root.findViewById(R.id.title);
        institution = root.findViewById(R.id.institution);
        content = ContentDelegateDetailsBinding.bind(root.findViewById(R.id.content));
    }

    public static ActivityDelegateDetailsBinding bind(View root) {
        return new ActivityDelegateDetailsBinding(root);
    }
}
