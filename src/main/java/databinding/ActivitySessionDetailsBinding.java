/*
 * Binds the session details screen. It holds six text views, a map link, two linear layouts, two
 * images, a details button and a nested presentations section, all set once inside bind. The
 * direct lookups search the whole root. The presentations field instead gets its own binding,
 * whose lookups stay inside that child view.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.cymevo.ui.customViews.MTextView;

import io.navus.timm2021.R;

/** Binding of layout/activity_session_details.xml, as the data-binding compiler generates it. */
public class ActivitySessionDetailsBinding extends ViewDataBinding {
    public final TextView title;
    public final TextView detail;
    public final TextView description;
    public final TextView category;
    public final TextView status;
    public final TextView time;
    /**
     * Uses the app's MTextView type, so the layout must declare that class at this id for the
     * typed assignment to hold.
     */
    public final MTextView mapLink;
    public final LinearLayout header;
    public final LinearLayout detailLayout;
    public final ImageView image;
    public final ImageView topBanner;
    /**
     * Typed as plain View, so only View methods such as click listeners are available without a
     * cast.
     */
    public final View detailsButton;
    public final SessionPresentationsBinding presentations;

    private ActivitySessionDetailsBinding(View root) {
        super(root);
        title = root.findViewById(R.id.title);
        detail = root.findViewById(R.id.detail);
        description = root.findViewById(R.id.description);
        category = root.findViewById(R.id.category);
        status = root.findViewById(R.id.status);
        time = root.findViewById(R.id.time);
        mapLink = root.findViewById(R.id.map_link);
        header = root.findViewById(R.id.header);
        detailLayout = root.findViewById(R.id.detail_layout);
        image = root.findViewById(R.id.image);
        topBanner = root.findViewById(R.id.top_banner);
        detailsButton = root.findViewById(R.id.details_button);
        // Bound against the view with id presentations, so SessionPresentationsBinding looks up
        // its views only in that subtree.
        presentations = SessionPresentationsBinding.bind(root.findViewById(R.id.presentations));
    }

    public static ActivitySessionDetailsBinding bind(View root) {
        return new ActivitySessionDetailsBinding(root);
    }
}
