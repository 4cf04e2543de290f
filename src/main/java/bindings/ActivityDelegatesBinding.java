/*
 * Typed access to the delegates screen, whose one referenced view is the included list layout;
 * bind wraps it in ListLayoutBinding to reach the recycler view and swipe refresh.
 */
package bindings;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import io.navus.timm2021.R;

/** Binding of layout/activity_delegates.xml, as the data-binding compiler generates it. */
public class ActivityDelegatesBinding extends ViewDataBinding {
    public final ListLayoutBinding content;

    private ActivityDelegatesBinding(View root) {
        super(root);
        content = ListLayoutBinding.bind(root.findViewById(R.id.content));
    }

    public static ActivityDelegatesBinding bind(View root) {
        return new ActivityDelegatesBinding(root);
    }
}
