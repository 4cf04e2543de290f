/*
 * Keeps a full copy of the chat rooms so a filter can narrow and later widen again: setItems
 * replaces both the copy and the shown list, while filter shows only the rooms from the copy whose
 * names match, then sorts them.
 */
package adapters;

import com.cymevo.models.ChatRoom;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The chat rooms, filtered by room name; a filtered list keeps the newest message first.
 */
public class DialogsAdapter extends DialogsListAdapter<ChatRoom> {
    private final List<ChatRoom> all = new ArrayList<>();

    public DialogsAdapter(ImageLoader imageLoader) {
        super(imageLoader);
    }

    @Override
    public void setItems(List<ChatRoom> items) {
        all.clear();
        all.addAll(items);
        super.setItems(items);
    }

    public void filter(String text) {
        // Matching is case-insensitive in the default locale; a null or empty text matches every
        // named room, and rooms with a null name never match.
        String query = text == null ? "" : text.toLowerCase(Locale.getDefault());
        List<ChatRoom> found = new ArrayList<>();
        for (ChatRoom room : all) {
            if (room.getName() != null && room.getName().toLowerCase(Locale.getDefault()).contains(query)) found.add(room);
        }
        super.setItems(found);
        sortByLastMessageDate();
    }
}
