/*
 * Shows each server notification as its title over its message and passes a tapped notification to
 * NotificationListView.
 */
package adapters;

import android.graphics.Typeface;

import com.cymevo.models.ServerNotification;

import java.util.List;

import app.banner.PreferenceStore;
import listeners.NotificationListView;

/**
 * Unread notifications are shown in bold.
 */
public class NotificationsAdapter extends RowAdapter<ServerNotification> {
    private final NotificationListView listener;
    private final PreferenceStore prefs;

    public NotificationsAdapter(List<ServerNotification> notifications, NotificationListView listener, PreferenceStore prefs) {
        super(notifications);
        this.listener = listener;
        this.prefs = prefs;
    }

    @Override
    protected void bind(Row row, ServerNotification notification, int position) {
        row.setTexts(notification.getTitle(), notification.getMessage());
        // A notification counts as unread when its id, as a string, is in the stored notification
        // set; the typeface is set on every bind because reused rows may still be bold.
        boolean unread = prefs.getNotificationSet().contains(String.valueOf(notification.getId()));
        row.title.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        row.itemView.setOnClickListener(v -> listener.onNotificationClick(notification));
    }
}
