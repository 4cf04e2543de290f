/*
 * Binds the list screen: a nested list layout, a nested avatar header, a user image and an
 * empty-state text. The content and header views each get their own binding from the bindings
 * package, while the image and text are looked up directly under the root. Construction goes
 * through the static bind only.
 */
package databinding;

import android.view.View;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;
import bindings.HeaderAvatarBinding;
import bindings.ListLayoutBinding;
import io.navus.timm2021.R;

/** Binding of layout/activity_list.xml, as the data-binding compiler generates it. */
public class ActivityListBinding extends ViewDataBinding {
    public final ListLayoutBinding content;
    public final HeaderAvatarBinding header;
    public final View userImage;
    public final TextView emptyText;

    private ActivityListBinding(View root) {
        super(root);
        content = ListLayoutBinding.bind(root.findViewById(R.id.content));
        header = HeaderAvatarBinding.bind(root.findViewById(R.id.header));
        userImage = root.findViewById(R.id.user_image);
        emptyText = root.findViewById(R.id.empty_text);
    }

    public static ActivityListBinding bind(View root) {
        return new ActivityListBinding(root);
    }
}
