/*
 * Typed fields for the shared list layout, a CustomRecyclerView and its SwipeRefreshLayout, found
 * by id under the root passed to bind. The delegates, notes and notification bindings each wrap
 * their list include with it.
 */
package bindings;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymevo.ui.customViews.CustomRecyclerView;

import io.navus.timm2021.R;

/** Binding of layout/list_layout.xml, as the data-binding compiler generates it. */
public class ListLayoutBinding extends ViewDataBinding {
    public final CustomRecyclerView recyclerView;
    public final SwipeRefreshLayout swipeRefresh;

    private ListLayoutBinding(View root) {
        super(root);
        recyclerView = root.findViewById(R.id.recycler_view);
        swipeRefresh = root.findViewById(R.id.swipe_refresh);
    }

    public static ListLayoutBinding bind(View root) {
        return new ListLayoutBinding(root);
    }
}
