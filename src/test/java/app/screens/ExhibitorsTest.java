/*
 * Tests of the exhibitor screens, each on a fresh AppDriver and the app's PreferenceStore. Most
 * tests reach the list through the home screen's Exhibitors button and open one exhibitor by name.
 * They check its contacts, the map intent, the booth check-in through the scanner and the empty
 * list. A healthcare exhibitor is opened directly through startExhibitor, which reads the record
 * from the sponsor table and passes it in the intent. That test walks the login and confirmation
 * dialogs, whose acceptance is kept in the preferences.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cymevo.ui.activities.exhibitorsActivity.SponsorActivity;
import com.cymevo.ui.activities.googleMap.MapsActivity;
import com.cymevo.ui.activities.scannerActivity.ScannerActivity;
import com.cymevo.ui.activities.sponsorInformationActivity.SponsorInformationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.banner.PreferenceStore;
import app.start.AppDriver;
import io.navus.timm2021.R;

/**
 * The exhibitors from the home screen's button, one exhibitor's contacts and map, and the check-in
 * at its booth through the scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class ExhibitorsTest {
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
    public void exhibitorsOpenFromHomeInTheirGroups() throws Exception {
        AppDriver.click(driver.home(1), "Exhibitors");

        assertEquals(SponsorActivity.class, driver.next().getClass());
        List<String> texts = driver.settle();
        // Texts come in screen order: the title, then each group's name followed by its
        // exhibitor's name and booth, Gold before Silver.
        assertEquals("Exhibitors", texts.get(0));
        assertEquals(Arrays.asList("Gold", "Cardio Devices", "Booth 1", "Silver", "Imaging Systems", "Booth 2"),
                texts.subList(1, 7));
    }

    @Test
    public void exhibitorShowsItsDetailsAndOpensItsContactsAndMap() throws Exception {
        Activity info = openExhibitor("Cardio Devices");
        assertTrue(driver.settle().containsAll(Arrays.asList("Cardio Devices", "Gold sponsor", "Main Street 1",
                "+43 1 000 000", "https://devices.example", "info@devices.example", "cardiodevices", "Show on map")));

        AppDriver.click(info, "+43 1 000 000");
        // The number is dialled only after confirmation, so nothing starts before the positive
        // button. The tel: URI keeps the number's spaces as displayed.
        assertNull(shadowOf(info).getNextStartedActivity());
        AppDriver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertEquals("tel:+43 1 000 000", shadowOf(info).getNextStartedActivity().getData().toString());

        // Website and social handle open at once, without a dialog, and the handle is turned into
        // a profile URL.
        AppDriver.click(info, "https://devices.example");
        assertEquals("https://devices.example", shadowOf(info).getNextStartedActivity().getData().toString());
        AppDriver.click(info, "cardiodevices");
        assertEquals("http://twitter.com/cardiodevices", shadowOf(info).getNextStartedActivity().getData().toString());
        TextView email = info.findViewById(R.id.email_text);
        ((Spanned) email.getText()).getSpans(0, email.length(), URLSpan.class)[0].onClick(email);
        assertEquals("mailto:info@devices.example", shadowOf(info).getNextStartedActivity().getData().toString());

        AppDriver.click(info, "Show on map");
        Intent map = shadowOf(info).getNextStartedActivity();
        // The booth goes to the map as a string extra so the location can be marked with it.
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Booth 1", map.getStringExtra("exhibitor_booth"));
    }

    @Test
    public void checkInScansTheBoothCodeAndStays() throws Exception {
        // Check-in is done as a signed-in user.
        driver.signIn("anna@example.org", "secret1");
        Activity info = openExhibitor("Cardio Devices");

        AppDriver.click(info, "Check in");
        assertEquals(ScannerActivity.class, driver.next().getClass());
        // The scanned code ends in 101, and 101 is what ends up in the accessed list below.
        driver.scan("BOOTH-101");
        // Leaving the scanner hands its result back to the exhibitor page, which then shows the
        // check-in and disables its chip.
        driver.back();

        assertTrue(driver.settle().containsAll(Arrays.asList("Checked in", "You have checked in")));
        assertFalse(info.findViewById(R.id.check_in_chip).isEnabled());
        assertEquals(Collections.singletonList(101), prefs.getAccessed());
        // Reopening the exhibitor from the list still shows "Checked in", so the state outlives
        // the page that recorded it.
        driver.back();
        AppDriver.click(driver.current(), "Cardio Devices");
        driver.next();
        assertTrue(driver.settle().contains("Checked in"));
    }

    @Test
    public void wrongBoothCodeIsRefused() throws Exception {
        driver.signIn("anna@example.org", "secret1");
        Activity info = openExhibitor("Cardio Devices");

        AppDriver.click(info, "Check in");
        driver.next();
        // A code for a different booth: the page shows "Invalid code", keeps its chip enabled and
        // records nothing.
        driver.scan("BOOTH-103");
        driver.back();

        assertTrue(AppDriver.texts(AppDriver.dialog()).contains("Invalid code"));
        assertTrue(info.findViewById(R.id.check_in_chip).isEnabled());
        assertTrue(prefs.getAccessed().isEmpty());
    }

    @Test
    public void noExhibitorsShowTheEmptyState() throws Exception {
        Activity home = driver.home(1);
        // The clear runs on the io scheduler, and blockingAwait holds the test until it is done,
        // so the list opens on an empty table.
        Completable.fromAction(() -> driver.application.getDatabase().sponsorDao().clear())
                .subscribeOn(Schedulers.io()).blockingAwait();

        AppDriver.click(home, "Exhibitors");
        driver.next();

        assertTrue(driver.settle().contains(driver.application.getString(R.string.empty_list)));
    }

    @Test
    public void healthcareExhibitorAsksForLoginThenConfirmation() throws Exception {
        // Exhibitor 154065 opens with a dialog. Answering it negatively finishes the page.
        Activity info = startExhibitor(154065);
        AppDriver.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.settle();
        assertTrue(info.isFinishing());

        info = startExhibitor(154065);
        AppDriver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        // A positive answer with nobody signed in shows the login dialog tagged login_dialog. It
        // takes the email on the first submit and the password on the second.
        DialogFragment login = (DialogFragment) ((FragmentActivity) info).getSupportFragmentManager().findFragmentByTag("login_dialog");
        this.<EditText>field(login, R.id.login_input).setText("anna@example.org");
        field(login, R.id.submit_button).performClick();
        driver.settle();
        this.<EditText>field(login, R.id.password_input).setText("secret1");
        field(login, R.id.submit_button).performClick();
        driver.settle();

        // After the login, the healthcare confirmation is asked, and declining it still finishes
        // the page.
        assertTrue(AppDriver.texts(AppDriver.dialog()).contains(driver.application.getString(R.string.hcp_title)));
        AppDriver.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.settle();
        assertTrue(info.isFinishing());

        info = startExhibitor(154065);
        AppDriver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        // Accepting stores the consent in the preferences, so the page stays open and a later
        // opening shows no dialog at all.
        assertTrue(prefs.getHealthcareAccepted());
        assertFalse(info.isFinishing());
        startExhibitor(154065);
        assertNull(AppDriver.dialog());
    }

    /**
     * Goes home, opens the list and taps the row with the given name, returning the exhibitor page
     * that starts.
     */
    private Activity openExhibitor(String name) throws Exception {
        AppDriver.click(driver.home(1), "Exhibitors");
        driver.next();
        AppDriver.click(driver.current(), name);
        return driver.next();
    }

    /**
     * Opens the exhibitor as its row in the list does.
     */
    private Activity startExhibitor(int id) throws Exception {
        // Home is opened only while no conference is set, so repeated calls within one test don't
        // reopen it.
        if (prefs.getConferenceId() == null) driver.home(1);
        // The record is read on the io scheduler and blocked on, then put in the intent under
        // "exhibitor".
        return driver.start(new Intent(driver.application, SponsorInformationActivity.class)
                .putExtra("exhibitor", Single.fromCallable(() -> driver.application.getDatabase().sponsorDao().getById(id))
                        .subscribeOn(Schedulers.io()).blockingGet()));
    }

    /**
     * Finds a view inside the dialog's own layout. requireView throws if the dialog has no view
     * yet.
     */
    private <V extends View> V field(DialogFragment dialog, int id) {
        return dialog.requireView().findViewById(id);
    }
}
