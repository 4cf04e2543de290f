/*
 * Typed fields for the chat home content: the chatkit DialogsList, an empty-state text and a
 * progress bar, each found by id under the root given to bind. ChatHomeBinding builds it from its
 * content include.
 */
package bindings;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.cymevo.ui.customViews.MProgressBar;
import com.stfalcon.chatkit.dialogs.DialogsList;

import io.navus.timm2021.R;

/** Binding of layout/content_chat_home.xml, as the data-binding compiler generates it. */
public class ContentChatHomeBinding extends ViewDataBinding {
    public final DialogsList dialogsList;
    public final TextView emptyView;
    public final MProgressBar progressBar;

    private ContentChatHomeBinding(View root) {
        super(root);
        dialogsList = root.findViewById(R.id.dialogs_list);
        emptyView = root.findViewById(R.id.empty_view);
        progressBar = root.findViewById(R.id.progress_bar);
    }

    public static ContentChatHomeBinding bind(View root) {
        return new ContentChatHomeBinding(root);
    }
}
