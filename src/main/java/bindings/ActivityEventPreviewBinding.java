/*
 * Typed fields for the event preview screen: banner, progress bar, join button and coordinator,
 * each found by id under the root passed to bind. The included content layout gets its own
 * ContentEventPreviewBinding, which holds the name, date, venue, description and scroll view.
 */
package bindings;

import android.view.View;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.cymevo.ui.customViews.MMaterialButton;
import com.cymevo.ui.customViews.MProgressBar;

import io.navus.timm2021.R;

/** Binding of layout/activity_event_preview.xml, as the data-binding compiler generates it. */
public class ActivityEventPreviewBinding extends ViewDataBinding {
    public final ImageView banner;
    public final MProgressBar progressBar;
    public final MMaterialButton joinButton;
    public final CoordinatorLayout coordinator;
    public final ContentEventPreviewBinding content;

    private ActivityEventPreviewBinding(View root) {
        super(root);
        banner = root.findViewById(R.id.banner);
        progressBar = root.findViewById(R.id.progress_bar);
        joinButton = root.findViewById(R.id.join_button);
        coordinator = root.findViewById(R.id.coordinator);
        // Bound from the include's root, so these ids are searched only inside that subtree.
        content = ContentEventPreviewBinding.bind(root.findViewById(R.id.content));
    }

    public static ActivityEventPreviewBinding bind(View root) {
        return new ActivityEventPreviewBinding(root);
    }
}
