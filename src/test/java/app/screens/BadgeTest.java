/*
 * Robolectric tests of the badge screen, which sends a typed or scanned code to the backend. Each
 * test gets a fresh driver already signed in and starts the screen by intent. view() always reads
 * from the driver's current activity, so after a trip to the scanner it finds the badge screen's
 * views again. Results are checked in the dialog the screen raises, in the stored user data, in
 * the input's error and in whether the screen finishes.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymevo.ui.activities.badgeActivity.BadgeActivity;
import com.cymevo.ui.activities.scannerActivity.ScannerActivity;
import com.cymevo.ui.customViews.MTextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.start.AppDriver;
import io.navus.timm2021.R;

/**
 * A badge code typed or scanned registers the signed-in user for the badge's event. Nothing in
 * the app opens this screen, so the tests start it.
 */
@RunWith(RobolectricTestRunner.class)
public class BadgeTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null);
        // Registration needs a signed-in user, so sign-in happens before any screen is started.
        driver.signIn("clara@example.org", "secret3");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void typedBadgeRegistersTheUserForItsEvent() throws Exception {
        Activity badge = driver.start(new Intent(driver.application, BadgeActivity.class));
        this.<EditText>view(R.id.badge_input).setText("timm-0002");
        view(R.id.submit_button).performClick();
        driver.waitUntil(() -> AppDriver.dialog() != null);

        assertTrue(AppDriver.texts(AppDriver.dialog()).contains(driver.application.getString(R.string.badge_registered)));
        // Event 1 must now be among the user's event ids, so the registration has reached the
        // stored user data.
        assertTrue(driver.application.getPreferenceStore().getUserData().getEventIds().contains(1));
        AppDriver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        // Confirming the success dialog ends the screen.
        assertTrue(badge.isFinishing());
    }

    @Test
    public void scannedBadgeFillsTheInput() throws Exception {
        driver.start(new Intent(driver.application, BadgeActivity.class));
        view(R.id.scan_button).performClick();
        assertEquals(ScannerActivity.class, driver.next().getClass());

        // scan feeds the scanner a code, and going back returns the result to the badge screen's
        // input.
        driver.scan("CU-0001");
        driver.back();

        assertEquals("CU-0001", this.<EditText>view(R.id.badge_input).getText().toString());
    }

    @Test
    public void refusedCodeShowsItsErrorAndTheFormStaysUsable() throws Exception {
        Activity badge = driver.start(new Intent(driver.application, BadgeActivity.class));
        MTextInputLayout input = view(R.id.badge_input_layout);
        view(R.id.submit_button).performClick();
        // An empty submit fails locally with the required error before any request is made.
        assertEquals(driver.application.getString(R.string.required), input.getError().toString());

        this.<EditText>view(R.id.badge_input).setText("NOPE-1");
        view(R.id.submit_button).performClick();
        // The wait matches the exact message because the required error from before is already
        // set, so a plain non-null check would pass too early.
        driver.waitUntil(() -> input.getError() != null && input.getError().toString().equals("Unknown badge"));
        // Lets the request's end handling run, so the checks below see the form after loading has
        // stopped.
        driver.settle();

        assertTrue(view(R.id.badge_input).isEnabled());
        assertTrue(view(R.id.submit_button).isEnabled());
        assertFalse(this.<SwipeRefreshLayout>view(R.id.swipe_refresh).isRefreshing());
        assertFalse(badge.isFinishing());
    }

    @Test
    public void unreachableBackendEndsTheScreenAfterItsMessage() throws Exception {
        Activity badge = driver.start(new Intent(driver.application, BadgeActivity.class));
        // With the backend stopped the request fails; unlike a refused code, the screen shows a
        // dialog and finishes once it is confirmed.
        driver.backend().stop();
        this.<EditText>view(R.id.badge_input).setText("TIMM-0002");
        view(R.id.submit_button).performClick();
        driver.waitUntil(() -> AppDriver.dialog() != null);

        AppDriver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertTrue(badge.isFinishing());
    }

    /**
     * Casts to whatever view type the caller asks for, so a wrong type only fails as a
     * ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    private <V extends android.view.View> V view(int id) {
        return (V) driver.current().findViewById(id);
    }
}
