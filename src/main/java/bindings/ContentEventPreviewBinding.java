/*
 * Typed fields for the event preview content: name, date and venue texts, an AppCompatTextView
 * description and a NestedScrollViewFixed, found by id under the root passed to bind.
 * ActivityEventPreviewBinding builds it from its content include, so these are reached as
 * content.name and so on.
 */
package bindings;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.cymevo.ui.customViews.NestedScrollViewFixed;

import io.navus.timm2021.R;

/** Binding of layout/content_event_preview.xml, as the data-binding compiler generates it. */
public class ContentEventPreviewBinding extends ViewDataBinding {
    public final TextView name;
    public final TextView date;
    public final TextView venue;
    public final AppCompatTextView description;
    public final NestedScrollViewFixed scrollView;

    private ContentEventPreviewBinding(View root) {
        super(root);
        name = root.findViewById(R.id.name);
        date = root.findViewById(R.id.date);
        venue = root.findViewById(R.id.venue);
        description = root.findViewById(R.id.description);
        scrollView = root.findViewById(R.id.scroll_view);
    }

    public static ContentEventPreviewBinding bind(View root) {
        return new ContentEventPreviewBinding(root);
    }
}
