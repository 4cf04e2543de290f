/*
 * Tests of the home dashboard for conference 1, using Screens to open it and to capture the
 * intents its items start, and the driver's backend to publish or change data. They check where
 * each item leads and that recommendations are fetched again after the timeline changes. They also
 * check that stored recommendations show when the backend is stopped, that pull-to-refresh and
 * scrolling bring news, and the snackbars for a data update and for a new event. State carried
 * between steps lives in the PreferenceStore and the database, and news builds the JSON of an
 * article for the backend to publish.
 */
package app.screens;

import static app.screens.Screens.started;
import static app.screens.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.dao.TimelineDao;
import com.cymevo.roomDatabase.models.News;
import com.cymevo.ui.activities.exhibitorsActivity.SponsorActivity;
import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.landingHome.LandingActivity;
import com.cymevo.ui.activities.newsActivity.NewsActivity;
import com.cymevo.ui.activities.newsDetails.NewsDetailsActivity;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;
import com.cymevo.ui.activities.programActivity.ProgramActivity;
import com.cymevo.ui.activities.recommendedActivity.RecommendedActivity;
import com.cymevo.ui.activities.splashActivity.SplashActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.banner.PreferenceStore;
import app.start.AppDriver;
import io.navus.timm2021.R;

/**
 * The conference dashboard built from the stored settings, and where its parts lead.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private AppDriver driver;
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null);
        prefs = driver.application.getPreferenceStore();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void dashboardItemsLeadToTheirScreens() throws Exception {
        HomeActivity home = Screens.home(driver, 1);
        List<String> shown = AppDriver.texts(home);
        assertTrue(shown.containsAll(Arrays.asList("TIMM 2021", "AI recommendations", "Ten years of TAVI",
                "News", "Shuttle service", "Programme", "Exhibitors")));

        // tap returns the intent the click started, so each destination is checked without running
        // it.
        Intent details = tap(home, "Ten years of TAVI");
        assertEquals(PresentationDetailsActivity.class.getName(), details.getComponent().getClassName());
        PresentationsFromList presentations = (PresentationsFromList) details.getSerializableExtra("presentations");
        // The id at the list's current location is the one shown, 102 for this talk.
        assertEquals(102, (int) presentations.getPresentationIds().get(presentations.getLocation()));
        assertEquals(RecommendedActivity.class.getName(), tap(home, "AI recommendations").getComponent().getClassName());
        Intent article = tap(home, "Shuttle service");
        assertEquals(NewsDetailsActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("Shuttle service", ((News) article.getSerializableExtra("news_data")).getTitle());
        assertEquals(NewsActivity.class.getName(), tap(home, "News").getComponent().getClassName());
        Intent programme = tap(home, "Programme");
        assertEquals(ProgramActivity.class.getName(), programme.getComponent().getClassName());
        // The Programme item carries the session types it lists.
        assertEquals(Arrays.asList("Oral", "Industrial Symposium"), programme.getStringArrayListExtra("types"));
        Intent exhibitors = tap(home, "Exhibitors");
        assertEquals(SponsorActivity.class.getName(), exhibitors.getComponent().getClassName());
        assertEquals("Exhibitors", exhibitors.getStringExtra("title"));
        home.findViewById(R.id.user_image).performClick();
        driver.settle();
        // With nobody signed in, the user image opens the login dialog.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("login_dialog").isAdded());
    }

    @Test
    public void recommendationsAreAskedForAgainOnceTheTimelineChanged() throws Exception {
        HomeActivity home = Screens.home(driver, 1);
        View row = Screens.withText(home, "Keynote: the heart in 2030");
        while (row.findViewById(R.id.row_action) == null) row = (View) row.getParent();
        row.findViewById(R.id.row_action).performClick();
        TimelineDao timeline = driver.application.getDatabase().timelineDao();
        // Waits until presentation 101 is stored in the timeline and marked synced. A missing
        // entry makes the lookup fail, and onErrorReturnItem(false) keeps waiting instead.
        driver.waitUntil(() -> timeline.getTimelineByPresentation(101).map(t -> t.synced == 1).onErrorReturnItem(false).blockingGet());

        // the stored recommendations are still recent
        HomeActivity again = (HomeActivity) driver.start(new Intent(driver.application, HomeActivity.class));
        assertTrue(AppDriver.texts(again).contains("Keynote: the heart in 2030"));

        Intent details = tap(again, "Ten years of TAVI");
        // Returns from the details with a result listing presentation 101 under "presentation_ds",
        // as when the timeline was changed there.
        shadowOf(again).receiveResult(details, Activity.RESULT_OK, new Intent()
                .putIntegerArrayListExtra("presentation_ds", new ArrayList<>(Collections.singletonList(101))));

        // That result makes home fetch recommendations again: the keynote, now on the timeline,
        // leaves the list while TAVI stays and "CT or MRI?" does not appear.
        driver.waitUntil(() -> !AppDriver.texts(again).contains("Keynote: the heart in 2030"));
        assertTrue(AppDriver.texts(again).contains("Ten years of TAVI"));
        assertFalse(AppDriver.texts(again).contains("CT or MRI?"));
    }

    @Test
    public void storedRecommendationsShowWhenTheBackendCannotBeReached() throws Exception {
        Screens.home(driver, 1);
        // With the backend stopped and the recommendation time reset, the new request fails, so
        // what shows must come from storage.
        driver.backend.stop();
        prefs.resetRecommendationTime();

        HomeActivity home = (HomeActivity) driver.start(new Intent(driver.application, HomeActivity.class));

        driver.waitUntil(() -> AppDriver.texts(home).contains("Keynote: the heart in 2030"));
    }

    @Test
    public void pullToRefreshShowsWhatTheBackendPublished() throws Exception {
        HomeActivity home = Screens.home(driver, 1);
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipe_refresh);
        // Waits for the refresh from opening to end so the manual one below starts from a quiet
        // state.
        driver.waitUntil(() -> !refresh.isRefreshing());
        driver.backend.publish(1, "news", news(150, "Late-breaking trials", "2021-05-19 09:00:00"));
        JsonObject title = new JsonObject();
        title.addProperty("homeTitle", "TIMM 2021, day two");
        JsonObject changes = new JsonObject();
        changes.add("settings", title);
        // Changes conference 1's settings to a new home title.
        driver.backend.change(1, changes);

        refresh.setRefreshing(true);
        // Sets the spinner as the gesture would, then calls the listener directly.
        home.onRefresh();

        driver.waitUntil(() -> AppDriver.texts(home).contains("Late-breaking trials"));
        assertFalse(refresh.isRefreshing());
        // The new article is placed directly ahead of "Shuttle service", two entries before it in
        // the text list.
        assertEquals(AppDriver.texts(home).indexOf("Shuttle service") - 2, AppDriver.texts(home).indexOf("Late-breaking trials"));
        // the changed title shows when Home is opened next
        assertTrue(AppDriver.texts(driver.start(new Intent(driver.application, HomeActivity.class))).contains("TIMM 2021, day two"));
    }

    @Test
    public void furtherNewsComesWhenScrolledToTheEnd() throws Exception {
        // Publishes ids 201 to 212, each dated a day after the previous one, so "Update 12" is the
        // newest. The first page reaches down to "Update 6" but not "Update 5".
        for (int i = 1; i <= 12; i++) {
            driver.backend.publish(1, "news", news(200 + i, "Update " + i, String.format("2021-04-%02d 09:00:00", i)));
        }
        HomeActivity home = Screens.home(driver, 1);
        assertTrue(AppDriver.texts(home).contains("Update 6"));
        assertFalse(AppDriver.texts(home).contains("Update 5"));

        NestedScrollView scroll = (NestedScrollView) home.findViewById(R.id.container).getParent();
        // Scrolling to the bottom of the content loads the next page, which holds the older
        // updates.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());

        driver.waitUntil(() -> AppDriver.texts(home).contains("Update 1"));
        assertTrue(AppDriver.texts(home).contains("Update 5"));
    }

    @Test
    public void updateSnackbarRestartsThroughSplash() throws Exception {
        HomeActivity home = Screens.home(driver, 1);
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipe_refresh);
        // data older than the backend still keeps changes for: only a full download brings it
        prefs.setDataVersion(1);

        // The refresh finds the old data version and offers a full update through the snackbar
        // instead of applying changes.
        home.onRefresh();

        driver.waitUntil(() -> AppDriver.texts(home).contains(home.getString(R.string.update_available)));
        assertFalse(refresh.isRefreshing());
        // The snackbar action restarts through the splash screen with init_data and the conference
        // id, and home finishes.
        Intent splash = Screens.snackbarAction(home);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.hasExtra("init_data"));
        assertEquals(1, splash.getIntExtra("conference_id", 0));
        assertTrue(home.isFinishing());
    }

    @Test
    public void newEventSnackbarOpensTheLandingScreen() throws Exception {
        Screens.home(driver, 1);
        // a new event (2) was announced after the user had seen event 1
        driver.application.getSharedPreferences("preferences", 0).edit()
                .putInt("active_conference", 2).putStringSet("event_ids", new HashSet<>(Collections.singleton("1"))).commit();
        // Home is started again so it reads the rewritten preferences and announces the new event.
        driver.start(new Intent(driver.application, HomeActivity.class));
        HomeActivity home = (HomeActivity) driver.current();

        assertTrue(AppDriver.texts(home).contains(home.getString(R.string.new_event)));
        assertEquals(LandingActivity.class.getName(), Screens.snackbarAction(home).getComponent().getClassName());
        driver.settle();
        // Following the snackbar clears the pending event so it is not announced again.
        assertFalse(prefs.isEventPending());
    }

    /**
     * Builds an article as the backend publishes it, with the content being the title wrapped in a
     * paragraph.
     */
    private static JsonObject news(int id, String title, String createdAt) {
        JsonObject news = new JsonObject();
        news.addProperty("id", id);
        news.addProperty("title", title);
        news.addProperty("content", "<p>" + title + "</p>");
        news.addProperty("createdAt", createdAt);
        return news;
    }
}
