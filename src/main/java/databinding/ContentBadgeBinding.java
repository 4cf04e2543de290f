/*
 * Binds the badge content section: a submit button, a text input with its surrounding input
 * layout, a scan image and a swipe-to-refresh container. Each is looked up once by id under the
 * given root. That root is the content child passed in by ActivityBadgeBinding, so views outside
 * it are never found.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymevo.ui.customViews.MEditText;
import com.cymevo.ui.customViews.MTextInputLayout;

import io.navus.timm2021.R;

/** Binding of layout/content_badge.xml, as the data-binding compiler generates it. */
public class ContentBadgeBinding extends ViewDataBinding {
    public final AppCompatButton submitButton;
    public final MEditText badgeInput;
    /**
     * The input layout and the input it wraps are held separately, one at each id.
     */
    public final MTextInputLayout badgeInputLayout;
    public final ImageView scanButton;
    public final SwipeRefreshLayout swipeRefresh;

    private ContentBadgeBinding(View root) {
        super(root);
        submitButton = root.findViewById(R.id.submit_button);
        badgeInput = root.findViewById(R.id.badge_input);
        badgeInputLayout = root.findViewById(R.id.badge_input_layout);
        scanButton = root.findViewById(R.id.scan_button);
        swipeRefresh = root.findViewById(R.id.swipe_refresh);
    }

    public static ContentBadgeBinding bind(View root) {
        return new ContentBadgeBinding(root);
    }
}
