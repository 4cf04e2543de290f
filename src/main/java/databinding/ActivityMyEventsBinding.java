/*
 * Binds the my-events screen, whose single field is a nested list layout bound through
 * ListLayoutBinding against the view with id content.
 */
package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import bindings.ListLayoutBinding;

import io.navus.timm2021.R;

/** Binding of layout/activity_my_events.xml, as the data-binding compiler generates it. */
public class ActivityMyEventsBinding extends ViewDataBinding {
    public final ListLayoutBinding content;

    private ActivityMyEventsBinding(View root) {
        super(root);
        content = ListLayoutBinding.bind(root.findViewById(R.id.content));
    }

    public static ActivityMyEventsBinding bind(View root) {
        return new ActivityMyEventsBinding(root);
    }
}
