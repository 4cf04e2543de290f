/*
 * Drives the app through AppDriver from its launcher activity against the ConferenceBackend the
 * driver serves, and checks the screens each start path reaches and the PreferenceStore values it
 * leaves behind. Each test gets a new driver in setUp and stops it in tearDown. The preference
 * store comes from the driver's application, so a test can seed it before launch and read it
 * afterwards. pick waits until the landing list has laid out enough rows before clicking one, and
 * field finds views inside a dialog fragment's own view.
 */
package app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.ui.activities.eventPreviewActivity.EventDetailsActivity;
import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.landingHome.LandingActivity;
import com.cymevo.ui.activities.termsAppActivity.TermsAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.banner.PreferenceStore;
import io.navus.timm2021.R;

/**
 * The start chain from the manifest's launcher against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
    private AppDriver driver;
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        // Passes null where StartApp passes System.out, because these tests assert on values
        // instead of printing the screens.
        driver = new AppDriver(null);
        prefs = driver.application.getPreferenceStore();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void freshInstallOpensHomeWithThePickedConference() throws Exception {
        driver.launch();
        // On a fresh install the terms screen comes first, and its action button leads on to the
        // landing list.
        driver.nextUntil(TermsAppActivity.class).findViewById(R.id.action_button).performClick();
        // Position 0 is the event that is expected to be stored as conference id 1 by the time
        // home opens.
        pick(driver.nextUntil(LandingActivity.class), 0);

        Activity home = driver.nextUntil(HomeActivity.class);

        assertEquals(Integer.valueOf(1), prefs.getConferenceId());
        assertTrue(prefs.getAllDataDownloaded());
        // The conference title appears in what settle returns only once the downloaded settings
        // have been applied.
        assertTrue(driver.settle().contains("TIMM 2021"));
        assertTrue(AppDriver.texts(home).contains("Keynote: the heart in 2030"));
    }

    @Test
    public void outdatedStoredConferenceIsDownloadedAgainThenHomeOpensOnce() throws Exception {
        // The terms are accepted and conference 2 is downloaded first, so the launch starts with a
        // stored conference and skips the terms screen.
        prefs.setTermsAccepted(true);
        driver.download(2);
        // older than what the backend keeps changes for: the update asks for a download
        prefs.setDataVersion(1);

        // launch returns the splash activity, which finishes itself once it has decided which
        // screen to start.
        Activity splash = driver.launch();
        driver.waitUntil(splash::isFinishing);

        List<String> opened = new ArrayList<>();
        // Collects every activity the splash started, in order, so a second start of HomeActivity
        // would show up as a second entry.
        for (Intent intent; (intent = shadowOf(splash).getNextStartedActivity()) != null; ) {
            opened.add(intent.getComponent().getClassName());
        }
        assertEquals(Collections.singletonList(HomeActivity.class.getName()), opened);
        // Version 3 is what a fresh download stores, so the stored version 1 was replaced by a
        // full download and was not left as it was.
        assertEquals(3, prefs.getDataVersion());
    }

    @Test
    public void closedEventIsJoinedAfterLoginThenLoaded() throws Exception {
        prefs.setTermsAccepted(true);
        driver.launch();
        // Position 1 is the closed event, and picking it opens EventDetailsActivity instead of
        // home, so next() is checked directly.
        pick(driver.nextUntil(LandingActivity.class), 1);
        Activity details = driver.next();
        assertEquals(EventDetailsActivity.class, details.getClass());
        assertTrue(driver.settle().contains("Cardio Update 2021"));

        details.findViewById(R.id.join_button).performClick();
        driver.settle();
        // The join button shows a dialog found by the tag login_dialog. The dialog takes the login
        // first and, only after a settle, the password through the same submit button.
        DialogFragment login = (DialogFragment) ((FragmentActivity) details).getSupportFragmentManager().findFragmentByTag("login_dialog");
        this.<EditText>field(login, R.id.login_input).setText("clara@example.org");
        field(login, R.id.submit_button).performClick();
        driver.settle();
        this.<EditText>field(login, R.id.password_input).setText("secret3");
        field(login, R.id.submit_button).performClick();

        driver.nextUntil(HomeActivity.class);
        assertEquals(Integer.valueOf(2), prefs.getConferenceId());
        assertTrue(prefs.getUserData().getEventIds().contains(2));
    }

    private void pick(Activity landing, int position) throws InterruptedException {
        RecyclerView events = landing.findViewById(R.id.recycler_view);
        // Waiting for more children than position makes sure getChildAt(position) returns a row
        // that has already been laid out.
        driver.waitUntil(() -> events.getChildCount() > position);
        events.getChildAt(position).performClick();
    }

    private <V extends android.view.View> V field(DialogFragment dialog, int id) {
        // requireView throws while the dialog has no view, which is why every lookup comes after a
        // settle.
        return dialog.requireView().findViewById(id);
    }
}
