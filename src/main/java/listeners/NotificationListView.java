/*
 * Callback for a notification that was chosen from a list.
 */
package listeners;

import com.cymevo.models.ServerNotification;

public interface NotificationListView {

    void onNotificationClick(ServerNotification notification);
}
