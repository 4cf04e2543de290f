/*
 * Typed fields for the exhibitor content: a CustomRecyclerView and a SwipeRefreshLayout found by
 * id under the root passed to bind. ActivityExhibitorBinding builds it from its content include.
 */
package bindings;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymevo.ui.customViews.CustomRecyclerView;

import io.navus.timm2021.R;

/** Binding of layout/content_exhibitor.xml, as the data-binding compiler generates it. */
public class ContentExhibitorBinding extends ViewDataBinding {
    public final CustomRecyclerView recyclerView;
    public final SwipeRefreshLayout swipeRefresh;
    public final EmptyStateBinding emptyState;

    private ContentExhibitorBinding(View root) {
        super(root);
        recyclerView = root.findViewById(R.id.recycler_view);
        swipeRefresh = root.findViewById(R.id.swipe_refresh);
        // The empty_state include gets its own EmptyStateBinding, reached here as
        // emptyState.container.
        emptyState = EmptyStateBinding.bind(root.findViewById(R.id.empty_state));
    }

    public static ContentExhibitorBinding bind(View root) {
        return new ContentExhibitorBinding(root);
    }
}
