/*
 * Binds the my-notes screen, whose single field is a nested list layout bound through
 * ListLayoutBinding against the view with id content.
 */
package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import bindings.ListLayoutBinding;

import io.navus.timm2021.R;

/** Binding of layout/activity_my_notes.xml, as the data-binding compiler generates it. */
public class ActivityMyNotesBinding extends ViewDataBinding {
    public final ListLayoutBinding content;

    private ActivityMyNotesBinding(View root) {
        super(root);
        content = ListLayoutBinding.bind(root.findViewById(R.id.content));
    }

    public static ActivityMyNotesBinding bind(View root) {
        return new ActivityMyNotesBinding(root);
    }
}
