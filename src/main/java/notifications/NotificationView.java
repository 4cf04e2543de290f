/*
 * Contract for a notification list screen: the list, loading, an info dialog with text, and
 * errors.
 */
package notifications;

import com.cymevo.models.ServerNotification;

import java.util.List;

public interface NotificationView {

    void showNotifications(List<ServerNotification> notifications);

    void setLoading(Boolean loading);

    void showInfoDialog(String text);

    void onError(Throwable throwable);
}
