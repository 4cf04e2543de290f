/*
 * Wraps the avatar header layout, keeping the AvatarView found by id under the root passed to
 * bind; the field is null when the root has no such id.
 */
package bindings;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.cymevo.ui.customViews.AvatarView;

import io.navus.timm2021.R;

/** Binding of layout/header_avatar.xml, as the data-binding compiler generates it. */
public class HeaderAvatarBinding extends ViewDataBinding {
    public final AvatarView avatar;

    private HeaderAvatarBinding(View root) {
        super(root);
        avatar = root.findViewById(R.id.avatar);
    }

    public static HeaderAvatarBinding bind(View root) {
        return new HeaderAvatarBinding(root);
    }
}
