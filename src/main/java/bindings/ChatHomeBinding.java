/*
 * Typed fields for the chat home screen: the visibility switch and its label, the new-chat
 * floating button and an offline text, each found by id under the root passed to bind.
 */
package bindings;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.cymevo.ui.customViews.MFloatingActionButton;
import com.cymevo.ui.customViews.MSwitch;

import io.navus.timm2021.R;

/** Binding of layout/activity_chat_home.xml, as the data-binding compiler generates it. */
public class ChatHomeBinding extends ViewDataBinding {
    public final MSwitch visibleSwitch;
    public final TextView visibleLabel;
    public final MFloatingActionButton newChatButton;
    public final TextView offlineView;
    public final ContentChatHomeBinding content;

    private ChatHomeBinding(View root) {
        super(root);
        visibleSwitch = root.findViewById(R.id.visible_switch);
        visibleLabel = root.findViewById(R.id.visible_label);
        newChatButton = root.findViewById(R.id.new_chat_button);
        offlineView = root.findViewById(R.id.offline_view);
        // The content include is wrapped in ContentChatHomeBinding, which holds the dialogs list,
        // empty view and progress bar.
        content = ContentChatHomeBinding.bind(root.findViewById(R.id.content));
    }

    public static ChatHomeBinding bind(View root) {
        return new ChatHomeBinding(root);
    }
}
