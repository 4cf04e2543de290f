/*
 * Tests the notifications of conference 1: the list reached through the More tab, where tapping
 * each kind leads, a refresh, and a push counting as unread. Taps are read back as started intents
 * rather than launched, except where the next screen itself must be checked. The push test builds
 * PushMessagingService through Robolectric and passes it a RemoteMessage. It then follows the
 * unread count from the navigation badge to the More screen's badge, through a visit to the
 * notifications, and on to a second push.
 */
package app.screens;

import static app.screens.Screens.dialogShowing;
import static app.screens.Screens.started;
import static app.screens.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymevo.roomDatabase.models.News;
import com.cymevo.ui.activities.blockDetailsActivity.BlockDetailsActivity;
import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.menuActivity.MoreActivity;
import com.cymevo.ui.activities.newsDetails.NewsDetailsActivity;
import com.cymevo.ui.activities.notificationActivity.NotificationActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import app.notification.PushMessagingService;
import app.start.AppDriver;
import io.navus.timm2021.R;

/**
 * The conference's notifications: the list, where a tap leads, and a push counting as unread.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void tappedNotificationOpensWhatItLinks() throws Exception {
        // openNotifications goes home, More, Notifications; the list starts after the first text
        // on screen.
        Activity notifications = openNotifications(Screens.home(driver, 1));
        // Entries are shown newest first, each as a title followed by its message.
        assertEquals(Arrays.asList("Keynote", "The keynote starts in 15 minutes.", "News", "Shuttle service", "Welcome"),
                AppDriver.texts(notifications).subList(1, 6));

        Screens.click(notifications, "Keynote");
        driver.settle();
        Intent block = started(notifications);
        assertEquals(BlockDetailsActivity.class.getName(), block.getComponent().getClassName());
        assertEquals(101, block.getIntExtra("blockId", 0));
        // A block notification opens the block's details; blockId 101 is the linked block, and
        // notification_id 102 is the notification itself.
        assertEquals(102, block.getIntExtra("notification_id", 0));
        Screens.click(notifications, "Shuttle service");
        driver.settle();
        Intent article = started(notifications);
        assertEquals(NewsDetailsActivity.class.getName(), article.getComponent().getClassName());
        // A news notification opens the article with the linked news item, id 103.
        assertEquals(103, ((News) article.getSerializableExtra("news_data")).getId());

        Screens.click(notifications, "Welcome");
        driver.settle();
        Intent message = started(notifications);
        assertEquals(NotificationActivity.class.getName(), message.getComponent().getClassName());
        // A plain notification opens NotificationActivity again, and launching it shows the
        // message in a dialog.
        driver.start(message);
        dialogShowing("Enjoy the congress!");
    }

    @Test
    public void refreshShowsNewNotifications() throws Exception {
        Activity notifications = openNotifications(Screens.home(driver, 1));
        JsonObject notification = new JsonObject();
        notification.addProperty("id", 104);
        notification.addProperty("title", "Coffee break");
        notification.addProperty("message", "Coffee is served in the foyer.");
        notification.addProperty("createdAt", "2021-05-20 10:30:00");
        // Published to the backend only after the list is on screen, so only a refresh can bring
        // it in.
        driver.backend.publish(1, "notifications", notification);

        ((SwipeRefreshLayout.OnRefreshListener) notifications).onRefresh();

        driver.waitUntil(() -> AppDriver.texts(notifications).contains("Coffee break"));
        // Once the new title shows, the spinner must also have stopped.
        assertFalse(notifications.<SwipeRefreshLayout>findViewById(R.id.swipe_refresh).isRefreshing());
    }

    @Test
    public void pushCountsAsUnreadUntilTheNotificationsAreSeen() throws Exception {
        HomeActivity home = Screens.home(driver, 1);
        Bundle data = new Bundle();
        data.putString("id", "104");
        data.putString("title", "Keynote moved");
        data.putString("message", "The keynote starts at 09:15.");
        data.putString("type", "block");
        // The push links a block: type block, entity 101.
        data.putString("entity_id", "101");

        // The RemoteMessage wraps the bundle as the push data, just as a delivered message would
        // carry it.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        driver.settle();

        BottomNavigationView navigation = home.findViewById(R.id.navigation);
        // The unread count appears as a badge of 1 on the More navigation item.
        assertEquals(1, navigation.getBadge(R.id.navigation_more).getNumber());
        Intent opened = shadowOf(shadowOf((NotificationManager) home.getSystemService(NotificationManager.class))
                .getNotification(104).contentIntent).getSavedIntent();
        assertEquals(BlockDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The system notification is posted under the push id 104, and its intent carries that id
        // rather than the block id.
        assertEquals(104, opened.getIntExtra("notification_id", 0));

        navigation.setSelectedItemId(R.id.navigation_more);
        MoreActivity more = (MoreActivity) driver.start(started(home));
        TextView badge = more.findViewById(R.id.notification_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The More screen repeats the count in its own badge.
        assertEquals("1", badge.getText().toString());
        driver.start(tap(more, "Notifications"));
        driver.back();
        // Opening and leaving the notifications empties the stored set, which hides the badge.
        assertEquals(Collections.emptySet(), driver.application.getPreferenceStore().getNotificationSet());
        assertEquals(View.GONE, badge.getVisibility());

        // the screen left behind ends only its own subscriptions: More still hears pushes
        data.putString("id", "105");
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        driver.settle();
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    /**
     * Selecting the More tab starts MoreActivity, and its Notifications row starts the list that
     * is returned.
     */
    private Activity openNotifications(HomeActivity home) throws Exception {
        home.<BottomNavigationView>findViewById(R.id.navigation).setSelectedItemId(R.id.navigation_more);
        MoreActivity more = (MoreActivity) driver.start(started(home));
        return driver.start(tap(more, "Notifications"));
    }
}
