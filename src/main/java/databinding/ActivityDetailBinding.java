/*
 * Binds the detail screen's scroll view, image, title, subtitle and description texts, container
 * layout and action button to final fields. Each view is found once by id under the given root,
 * and the fields never change afterwards. The scroll view and button use the app's own view types,
 * so the layout must declare those same classes for the typed assignments to hold. Construction
 * goes only through the static bind, since the constructor is private.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;
import com.cymevo.ui.customViews.MMaterialButton;
import com.cymevo.ui.customViews.NestedScrollViewFixed;
import io.navus.timm2021.R;

/** Binding of layout/activity_detail.xml, as the data-binding compiler generates it. */
public class ActivityDetailBinding extends ViewDataBinding {
    public final NestedScrollViewFixed scrollView;
    public final ImageView image;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView descriptionText;
    public final LinearLayout container;
    public final MMaterialButton actionButton;

    private ActivityDetailBinding(View root) {
        super(root);
        scrollView = root.findViewById(R.id.scroll_view);
        image = root.findViewById(R.id.image);
        titleText = root.findViewById(R.id.title_text);
        subtitleText = root.findViewById(R.id.subtitle_text);
        descriptionText = root.findViewById(R.id.description_text);
        container = root.findViewById(R.id.container);
        actionButton = root.findViewById(R.id.action_button);
    }

    public static ActivityDetailBinding bind(View root) {
        return new ActivityDetailBinding(root);
    }
}
