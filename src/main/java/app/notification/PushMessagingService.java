/*
 * Turns an incoming FCM data message into an unread mark, an in-app event and a system
 * notification, in that order. The flat data map is reshaped into JSON that Gson maps onto
 * ServerNotification. The id is then added to the unread set in preferences and NotificationEvent
 * is posted on the app's EventBus. Last, the tray entry is built around the intent returned by the
 * router.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cymevo.MyApplication;
import com.cymevo.models.ServerNotification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.banner.PreferenceStore;
import io.navus.timm2021.R;

/**
 * Receives the conference's push notifications (data: id, title, message and, for a deep link,
 * type and entity_id). A received one is unread until its screen opens: it counts on the badges
 * and shows in the system tray, opening where IntentRouter routes it.
 */
public class PushMessagingService extends FirebaseMessagingService {
    /**
     * The same id is passed to createNotificationChannel and to the builder; creating a channel
     * that already exists does not add a second one on Android.
     */
    private static final String CHANNEL_ID = "notifications";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        MyApplication application = (MyApplication) getApplication();
        PreferenceStore prefs = application.getPreferenceStore();
        Map<String, String> data = message.getData();
        // When push is off in preferences, or the data has no id, the message is dropped
        // completely: no unread mark, no event and no tray entry.
        if (!prefs.getReceivePush() || !data.containsKey("id")) return;
        // Nests type and entity_id under deepLink and renames entity_id to entityId, the shape
        // handed to Gson, only when a type is present.
        JsonObject json = new JsonObject();
        json.addProperty("id", data.get("id"));
        json.addProperty("title", data.get("title"));
        json.addProperty("message", data.get("message"));
        if (data.containsKey("type")) {
            JsonObject deepLink = new JsonObject();
            deepLink.addProperty("type", data.get("type"));
            deepLink.addProperty("entityId", data.get("entity_id"));
            json.add("deepLink", deepLink);
        }
        ServerNotification notification = new Gson().fromJson(json, ServerNotification.class);

        // A copy of the stored set is edited and written back; a repeated id leaves its size
        // unchanged.
        Set<String> unread = new HashSet<>(prefs.getNotificationSet());
        unread.add(String.valueOf(notification.getId()));
        prefs.setNotificationSet(unread);
        application.getEventBus().post(new NotificationEvent());

        // blockingGet waits for the router on the thread that delivers the message, which is a
        // background thread, not the main thread.
        Intent intent = application.getAppComponent().intentRouter().routeNotification(notification, this).blockingGet();
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The notification id serves both as the tray id and as the PendingIntent request code. A
        // repeat of one id replaces its entry and, through FLAG_UPDATE_CURRENT, its intent extras,
        // while different ids keep separate entries.
        manager.notify(notification.getId(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getMessage())
                .setSilent(!prefs.getReceiveSound())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, notification.getId(),
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
