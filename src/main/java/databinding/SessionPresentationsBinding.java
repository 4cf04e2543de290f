/*
 * Wraps the session_presentations layout, giving the list view and the empty_text view as fields,
 * both found by id under the root passed to bind.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.cymevo.ui.customViews.CustomRecyclerView;

import io.navus.timm2021.R;

/** Binding of layout/session_presentations.xml, as the data-binding compiler generates it. */
public class SessionPresentationsBinding extends ViewDataBinding {
    public final CustomRecyclerView list;
    public final TextView emptyText;

    private SessionPresentationsBinding(View root) {
        super(root);
        list = root.findViewById(R.id.list);
        emptyText = root.findViewById(R.id.empty_text);
    }

    public static SessionPresentationsBinding bind(View root) {
        return new SessionPresentationsBinding(root);
    }
}
