/*
 * Posts or updates one ongoing notification per id with a 0 to 100 progress bar, and cancels it
 * once progress reaches 100 or more. The channel is created on each call on Android 8 and later;
 * creating a channel that already exists changes nothing.
 */
package app.banner;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import io.navus.timm2021.R;

/**
 * Shows a download's progress as a notification, removed once the download is complete.
 */
public class DownloadProgressNotifier {
    private static final String CHANNEL_ID = "download";
    private final Context context;

    public DownloadProgressNotifier(Context context) {
        // The application context is kept so the notifier holds no reference to a screen.
        this.context = context.getApplicationContext();
    }

    public void notifyProgress(Integer progress, String text, int notificationId) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Example: progress 100 removes the notification instead of showing a full bar.
        if (progress >= 100) {
            manager.cancel(notificationId);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // setOnlyAlertOnce keeps updates after the first silent, and setOngoing keeps the user
        // from swiping it away.
        manager.notify(notificationId, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build());
    }
}
