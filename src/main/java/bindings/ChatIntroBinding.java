/*
 * Typed access to the chat info screen; its only field wraps the included content layout in
 * ContentChatInfoBinding, which holds the pager, tabs and activate button.
 */
package bindings;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import io.navus.timm2021.R;

/** Binding of layout/activity_chat_info.xml, as the data-binding compiler generates it. */
public class ChatIntroBinding extends ViewDataBinding {
    public final ContentChatInfoBinding content;

    private ChatIntroBinding(View root) {
        super(root);
        content = ContentChatInfoBinding.bind(root.findViewById(R.id.content));
    }

    public static ChatIntroBinding bind(View root) {
        return new ChatIntroBinding(root);
    }
}
