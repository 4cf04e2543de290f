package app.notification;

/**
 * Posted on the EventBus when a push notification has arrived.
 */
public class NotificationEvent {
}
