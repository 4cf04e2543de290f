/*
 * Wraps the login screen's root view, looking up the refresh layout and binding the nested form
 * subtree once, at construction.
 */
package app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.navus.timm2021.R;

/** Binding of layout/login_fragment_layout.xml, as the data-binding compiler generates it. */
public class LoginBinding extends ViewDataBinding {
    public final SwipeRefreshLayout refreshLayout;
    public final LoginFormBinding form;

    private LoginBinding(View root) {
        super(root);
        refreshLayout = root.findViewById(R.id.refresh_layout);
        // The form's lookups search only inside the R.id.form view, not the whole root.
        form = LoginFormBinding.bind(root.findViewById(R.id.form));
    }

    public static LoginBinding bind(View root) {
        return new LoginBinding(root);
    }
}
