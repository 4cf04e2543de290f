/*
 * Wraps the empty-state layout, keeping one view, container, found by id under the given root;
 * ContentExhibitorBinding builds it from its empty_state include.
 */
package bindings;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import io.navus.timm2021.R;

/** Binding of layout/empty_state.xml, as the data-binding compiler generates it. */
public class EmptyStateBinding extends ViewDataBinding {
    public final View container;

    private EmptyStateBinding(View root) {
        super(root);
        container = root.findViewById(R.id.container);
    }

    public static EmptyStateBinding bind(View root) {
        return new EmptyStateBinding(root);
    }
}
