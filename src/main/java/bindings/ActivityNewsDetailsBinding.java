/*
 * Typed access to the news details screen: the image and share button are found by id under the
 * root, and the included news_content layout is wrapped in ContentNewsDetailsBinding for its
 * title, body text and scroll view.
 */
package bindings;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import com.cymevo.ui.customViews.MFloatingActionButton;

import io.navus.timm2021.R;

/** Binding of layout/activity_news_details.xml, as the data-binding compiler generates it. */
public class ActivityNewsDetailsBinding extends ViewDataBinding {
    public final ImageView newsImage;
    public final MFloatingActionButton shareButton;
    public final ContentNewsDetailsBinding newsContent;

    private ActivityNewsDetailsBinding(View root) {
        super(root);
        newsImage = root.findViewById(R.id.news_image);
        shareButton = root.findViewById(R.id.share_button);
        newsContent = ContentNewsDetailsBinding.bind(root.findViewById(R.id.news_content));
    }

    public static ActivityNewsDetailsBinding bind(View root) {
        return new ActivityNewsDetailsBinding(root);
    }
}
