/*
 * Tests the preview of an event the user has not yet joined. setUp opens home for conference 1,
 * signs in, taps the event switch and picks the second row of the landing list, which opens
 * EventDetailsActivity. The tests then join the event, leave before the join is answered, or join
 * with the stored cookie emptied. Results are read back from the PreferenceStore, whose user data
 * and conference id a successful join updates.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.ui.activities.eventPreviewActivity.EventDetailsActivity;
import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.landingHome.LandingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.banner.PreferenceStore;
import app.start.AppDriver;
import io.navus.timm2021.R;

/**
 * The preview of a closed event, opened from the event switch of a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetailsTest {
    private AppDriver driver;
    private PreferenceStore prefs;
    private EventDetailsActivity details;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null);
        prefs = driver.application.getPreferenceStore();
        HomeActivity home = (HomeActivity) driver.home(1);
        AccountSupport.signIn(driver, home, "clara@example.org", "secret3");
        home.findViewById(R.id.switch_event).performClick();
        Activity landing = driver.nextUntil(LandingActivity.class);
        RecyclerView events = landing.findViewById(R.id.recycler_view);
        // The landing list fills asynchronously, so waiting for more than one row makes the row at
        // index 1 exist before it is clicked.
        driver.waitUntil(() -> events.getChildCount() > 1);
        events.getChildAt(1).performClick();
        details = (EventDetailsActivity) driver.next();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void signedInUserJoinsTheEventShownAndItIsLoaded() throws Exception {
        List<String> shown = driver.settle();
        assertTrue(shown.contains("Cardio Update 2021"));
        assertTrue(shown.contains("14 Sep - 15 Sep"));
        assertTrue(shown.contains("Lisbon Congress Centre"));

        details.findViewById(R.id.join_button).performClick();

        driver.nextUntil(HomeActivity.class);
        // The previewed event is id 2. After the join it is both in the user's event ids and the
        // active conference.
        assertTrue(prefs.getUserData().getEventIds().contains(2));
        assertEquals(Integer.valueOf(2), prefs.getConferenceId());
    }

    @Test
    public void leavingBeforeTheJoinIsAnsweredOpensNothing() throws Exception {
        driver.settle();
        details.findViewById(R.id.join_button).performClick();
        // The join request is still outstanding when the preview is closed. Settling afterwards
        // lets it finish, and the closed preview must not start anything.
        assertTrue(driver.back() instanceof LandingActivity);
        driver.settle();

        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void joinWithoutABackendSessionShowsTheErrorAndCanBeRetried() throws Exception {
        driver.settle();
        // With the cookie emptied there is no backend session, so the join request is refused.
        prefs.setCookie("");

        assertEquals("Please sign in", AccountSupport.message(AccountSupport.alertAfter(driver, () ->
                details.findViewById(R.id.join_button).performClick())));
        // After the error the button is enabled and labelled "Join" again so the user can retry,
        // and no event id was stored.
        TextView join = details.findViewById(R.id.join_button);
        assertTrue(join.isEnabled());
        assertEquals("Join", join.getText().toString());
        assertTrue(prefs.getUserData().getEventIds().isEmpty());
    }
}
