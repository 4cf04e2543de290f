/*
 * Binds the "more" screen's user name, login label, notification badge, two buttons, a nested
 * avatar header and a nested content section. The plain views are found directly under the root.
 * The header and content views each get their own binding, so their lookups search only their own
 * subtree.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import bindings.HeaderAvatarBinding;

import io.navus.timm2021.R;

/** Binding of layout/activity_more.xml, as the data-binding compiler generates it. */
public class ActivityMoreBinding extends ViewDataBinding {
    public final TextView userName;
    public final TextView loginLabel;
    public final TextView notificationBadge;
    /**
     * Typed as plain View, so only View methods such as click listeners are available without a
     * cast.
     */
    public final View notificationsButton;
    public final View feedbackButton;
    public final HeaderAvatarBinding header;
    public final ContentMoreBinding content;

    private ActivityMoreBinding(View root) {
        super(root);
        userName = root.findViewById(R.id.user_name);
        loginLabel = root.findViewById(R.id.login_label);
        notificationBadge = root.findViewById(R.id.notification_badge);
        notificationsButton = root.findViewById(R.id.notifications_button);
        feedbackButton = root.findViewById(R.id.feedback_button);
        header = HeaderAvatarBinding.bind(root.findViewById(R.id.header));
        content = ContentMoreBinding.bind(root.findViewById(R.id.content));
    }

    public static ActivityMoreBinding bind(View root) {
        return new ActivityMoreBinding(root);
    }
}
