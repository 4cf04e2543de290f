/*
 * Typed access to the notification screen, whose one referenced view is the included list layout;
 * bind wraps it in ListLayoutBinding, which holds the recycler view and swipe refresh.
 */
package bindings;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import io.navus.timm2021.R;

/** Binding of layout/activity_notification.xml, as the data-binding compiler generates it. */
public class ActivityNotificationBinding extends ViewDataBinding {
    public final ListLayoutBinding listLayout;

    private ActivityNotificationBinding(View root) {
        super(root);
        listLayout = ListLayoutBinding.bind(root.findViewById(R.id.list_layout));
    }

    public static ActivityNotificationBinding bind(View root) {
        return new ActivityNotificationBinding(root);
    }
}
