/*
 * Binds the exhibitor information screen, whose only field is its nested content section. That
 * section is bound separately by ContentExhibitorInformationBinding against the view with id
 * content, so all of its lookups stay within that subtree.
 */
package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import io.navus.timm2021.R;

/** Binding of layout/activity_exhibitor_information.xml, as the data-binding compiler generates it. */
public class ActivityExhibitorInformationBinding extends ViewDataBinding {
    public final ContentExhibitorInformationBinding content;

    private ActivityExhibitorInformationBinding(View root) {
        super(root);
        content = ContentExhibitorInformationBinding.bind(root.findViewById(R.id.content));
    }

    public static ActivityExhibitorInformationBinding bind(View root) {
        return new ActivityExhibitorInformationBinding(root);
    }
}
