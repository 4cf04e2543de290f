/*
 * Ranges one advertised beacon and checks what the SDK raises: a monitored trigger whose filter
 * keeps Stage-category beacons, and local notifications tied to the same category, with and
 * without a proximity. Each wait re-advertises the beacon and advances the main looper one
 * simulated second per pass, so ranging keeps seeing it, while the callbacks add to plain lists
 * that the assertions read afterwards. The second test also cancels one notification before
 * ranging and checks that only the other is stored and shown.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A monitored trigger raises its event, and a scheduled local notification fires, as beacons are ranged. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TriggerAndNotificationTest extends SdkTestSupport {
    private static final String UID_1 = "61687109E602F514C96D000000000001";

    @Test
    public void stageBeaconTriggersTheEventAndTheNotification() throws Exception {
        startSdk(TOKEN);
        List<BCTriggeredEvent> triggered = new ArrayList<>();
        List<Integer> notified = new ArrayList<>();

        // the caller's filter: beacons in the "Stage" category
        BCTrigger trigger = new BCTrigger();
        trigger.setEventIdentifier("stage-visit");
        trigger.setEventName("Visited the stage");
        // Keeps beacons with a category named exactly Stage; null categories count as none, and a
        // beacon listing Stage twice would be kept twice.
        trigger.addFilter(new BCEventFilter() {
            @Override
            public List<? extends BCBeacon> filterBeaconsForEvent(BCEventFilterContext context) {
                List<BCBeacon> kept = new ArrayList<>();
                for (BCBeacon beacon : context.getBeaconsToFilter()) {
                    for (BCCategory category : beacon.getCategories() == null ? new BCCategory[0] : beacon.getCategories()) {
                        if (category.getName().equals("Stage")) {
                            kept.add(beacon);
                        }
                    }
                }
                return kept;
            }
        });
        // Every event the trigger raises is added, so the list's size shows how often it fired.
        BCEventManagerCallback onEvent = triggered::add;
        BCEventManager.getInstance().monitorEventWithTrigger(trigger, onEvent);

        // Id 7 is also limited to the near proximity, unlike the notification in the second test.
        BCLocalNotification notification = stageNotification(7, "Welcome to the stage");
        notification.setFireInProximity(BCBeacon.BCProximity.BC_PROXIMITY_NEAR);
        notification.setAlertContentText("The keynote starts at nine");
        BCLocalNotificationManager notifications = schedule(notification, notified);

        BeaconCacheManager cache = ServiceRegistry.getInstance().getApiClient();
        advertiseEddystoneUid("7A:00:00:00:00:01", UID_1, -60);
        // The first wait makes sure the beacon is synced and its site cached before any trigger is
        // awaited, so the event can carry the site name checked below.
        await(() -> cache.getBeaconByEddystoneUid(UID_1) != null && cache.getBeaconByEddystoneUid(UID_1).isSynced()
                && ServiceRegistry.getInstance().getBeaconCache().getSiteById("site-hall") != null);
        // The loop ends only when both the trigger and the notification have fired; one of them
        // alone keeps it going.
        await(() -> {
            advertiseEddystoneUid("7A:00:00:00:00:01", UID_1, -60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !triggered.isEmpty() && !notified.isEmpty();
        });

        BCEvent event = triggered.get(0).getEvent();
        assertEquals("stage-visit", event.getEventIdentifier());
        assertEquals("Stage left", event.getBeaconName());
        assertEquals("Main Hall", event.getSiteName());
        assertEquals("Stage", event.getCategoryName());
        // The triggered count is one on the first match.
        assertEquals(1, triggered.get(0).getTriggeredCount().intValue());
        // The stored summary is looked up by identifier through a placeholder and must show the
        // same single trigger.
        BCEventSummary summary = ServiceRegistry.getInstance().getEventQueue().findEventSummary("eventIdentifier = ?", new String[]{"stage-visit"});
        assertEquals(1, summary.getTriggeredCount().intValue());
        // fired once (repeat count 0): the next ranging expires the trigger
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return BCEventManager.getInstance().getAllMonitoredEventIdentifiers().isEmpty();
        });
        // After expiry no further event was added, however long ranging ran.
        assertEquals(1, triggered.size());

        assertEquals(Collections.singletonList(7), notified);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Welcome to the stage", shadowOf(shown).getContentTitle());
        // A fired notification leaves the scheduled list.
        assertTrue(notifications.getScheduledLocalNotifications().isEmpty());
    }

    @Test
    public void notificationWithoutAProximityIsShownForABeaconOfItsCategory() throws Exception {
        startSdk(TOKEN);
        List<Integer> notified = new ArrayList<>();
        BCLocalNotificationManager notifications = schedule(stageNotification(8, "On stage now"), notified);
        schedule(stageNotification(9, "Called off"), notified);
        // Id 9 is cancelled before any beacon is advertised, so it can never fire.
        notifications.cancelLocalNotification(9);
        // the cancelled one leaves storage, the other stays stored
        assertEquals(Collections.singleton("8"), app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
                .getStringSet("BCLocalNotification_LocalNotificationsSet", null));

        // Without a proximity, any ranging of a Stage beacon may fire id 8.
        await(() -> {
            advertiseEddystoneUid("7A:00:00:00:00:01", UID_1, -60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !notified.isEmpty();
        });

        // Only 8 arrives, and once; the cancelled 9 shares this list and is absent.
        assertEquals(Collections.singletonList(8), notified);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8);
        assertEquals("On stage now", shadowOf(shown).getContentTitle());
    }

    /** A notification for beacons in the "Stage" category that opens Home. */
    private BCLocalNotification stageNotification(int id, String title) {
        BCCategory stage = new BCCategory();
        stage.setName("Stage");
        BCLocalNotification notification = new BCLocalNotification(id);
        notification.setFireInCategories(Collections.singletonList(stage));
        notification.setAlertContentTitle(title);
        notification.setContentIntent(new Intent().setComponent(new ComponentName(app, "com.cymevo.ui.activities.homeActivity.HomeActivity")));
        return notification;
    }

    /** Schedules the notification with the manager, whose callback adds its id to notified when it fires. */
    private static BCLocalNotificationManager schedule(BCLocalNotification notification, List<Integer> notified) {
        // The callback is registered under the notification's id after scheduling, and both tests
        // reuse the same manager instance.
        BCLocalNotificationManager notifications = BCLocalNotificationManager.getInstance();
        notifications.scheduleLocalNotification(notification);
        BCLocalNotificationManagerCallback onNotify = notified::add;
        notifications.registerLocalNotificationManagerCallback(notification.getID(), onNotify);
        return notifications;
    }
}
