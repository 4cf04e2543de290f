/*
 * Typed fields for the notes screen: empty, title and subtitle texts and an add button, each found
 * by id under the root passed to bind, plus the list include wrapped in ListLayoutBinding.
 */
package bindings;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.cymevo.ui.customViews.MTextView;

import io.navus.timm2021.R;

/** Binding of layout/activity_notes.xml, as the data-binding compiler generates it. */
public class ActivityNotesBinding extends ViewDataBinding {
    public final TextView emptyText;
    public final MTextView titleText;
    public final TextView subtitleText;
    /**
     * Typed as a plain View, so only View methods such as click listeners and visibility are
     * available without a cast.
     */
    public final View addButton;
    public final ListLayoutBinding listLayout;

    private ActivityNotesBinding(View root) {
        super(root);
        emptyText = root.findViewById(R.id.empty_text);
        titleText = root.findViewById(R.id.title_text);
        subtitleText = root.findViewById(R.id.subtitle_text);
        addButton = root.findViewById(R.id.add_button);
        listLayout = ListLayoutBinding.bind(root.findViewById(R.id.list_layout));
    }

    public static ActivityNotesBinding bind(View root) {
        return new ActivityNotesBinding(root);
    }
}
