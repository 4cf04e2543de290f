/*
 * Typed fields for the news details content: the AppCompatTextView body, the title text and a
 * NestedScrollViewFixed, each found by id under the root passed to bind.
 * ActivityNewsDetailsBinding builds it from its news_content include, so it is reached as
 * newsContent.
 */
package bindings;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.cymevo.ui.customViews.NestedScrollViewFixed;

import io.navus.timm2021.R;

/** Binding of layout/content_news_details.xml, as the data-binding compiler generates it. */
public class ContentNewsDetailsBinding extends ViewDataBinding {
    public final AppCompatTextView contentText;
    public final TextView titleText;
    public final NestedScrollViewFixed scrollView;

    private ContentNewsDetailsBinding(View root) {
        super(root);
        contentText = root.findViewById(R.id.content_text);
        titleText = root.findViewById(R.id.title_text);
        scrollView = root.findViewById(R.id.scroll_view);
    }

    public static ContentNewsDetailsBinding bind(View root) {
        return new ContentNewsDetailsBinding(root);
    }
}
