/*
 * Binds the chat screen's message list, text input and send button to final fields, each found
 * once by id under the given root. The constructor is private, so the static bind is the only way
 * to obtain a binding. Fields are final, so a new root needs a new bind call.
 */
package databinding;

import android.view.View;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.cymevo.ui.customViews.MEditText;
import com.cymevo.ui.customViews.MMaterialButton;
import io.navus.timm2021.R;

/** Binding of layout/activity_chat.xml, as the data-binding compiler generates it. */
public class ActivityChatBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;
    public final MEditText messageInput;
    public final MMaterialButton sendButton;

    private ActivityChatBinding(View root) {
        super(root);
        recyclerView = root.findViewById(R.id.recycler_view);
        messageInput = root.findViewById(R.id.message_input);
        sendButton = root.findViewById(R.id.send_button);
    }

    public static ActivityChatBinding bind(View root) {
        return new ActivityChatBinding(root);
    }
}
