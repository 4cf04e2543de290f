/*
 * Typed fields for the delegate details content, the biography text and a Material Chip, found by
 * id under the root passed to bind; ActivityDelegateDetailsBinding builds it from its content
 * include.
 */
package bindings;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.chip.Chip;

import io.navus.timm2021.R;

/** Binding of layout/content_delegate_details.xml, as the data-binding compiler generates it. */
public class ContentDelegateDetailsBinding extends ViewDataBinding {
    public final TextView biography;
    public final Chip socialChip;

    private ContentDelegateDetailsBinding(View root) {
        super(root);
        biography = root.findViewById(R.id.biography);
        socialChip = root.findViewById(R.id.social_chip);
    }

    public static ContentDelegateDetailsBinding bind(View root) {
        return new ContentDelegateDetailsBinding(root);
    }
}
