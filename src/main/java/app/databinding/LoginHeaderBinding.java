/*
 * Holds the login header's title view, found once by id when bind wraps the header root.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import io.navus.timm2021.R;

/** Binding of layout/login_header.xml, as the data-binding compiler generates it. */
public class LoginHeaderBinding extends ViewDataBinding {
    public final TextView title;

    private LoginHeaderBinding(View root) {
        super(root);
        // findViewById returns null when the header has no R.id.title child.
        title = root.findViewById(R.id.title);
    }

    public static LoginHeaderBinding bind(View root) {
        return new LoginHeaderBinding(root);
    }
}
