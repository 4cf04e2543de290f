/*
 * Holds the swipe-refresh layout and the container of the home content, each looked up once by id
 * from the root passed to bind.
 */
package y2;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.navus.timm2021.R;

/** Binding of layout/content_home.xml, as the data-binding compiler generates it. */
public class ContentHomeBinding extends ViewDataBinding {
    public final SwipeRefreshLayout swipeRefresh;
    public final LinearLayout container;

    private ContentHomeBinding(View root) {
        super(root);
        // findViewById yields null when the root lacks an id, so a root from another layout leaves
        // these fields null.
        swipeRefresh = root.findViewById(R.id.swipe_refresh);
        container = root.findViewById(R.id.container);
    }

    public static ContentHomeBinding bind(View root) {
        return new ContentHomeBinding(root);
    }
}
