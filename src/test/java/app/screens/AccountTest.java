/*
 * Robolectric tests that sign a user in on the home screen of conference 1, open the account
 * screen through the user image, and drive its dialogs and links against the backend the driver
 * runs. setUp builds a fresh AppDriver and keeps its preference store, and tearDown stops it, so
 * no state passes between tests. Every test starts with openAccount. Dialog tests then use open(),
 * which clicks a row and looks up the dialog fragment that row shows by its tag. Results are read
 * from the preference store, from the backend, and from the texts the driver returns after
 * settling.
 */
package app.screens;

import static app.screens.AccountSupport.confirm;
import static app.screens.AccountSupport.fieldWithHint;
import static app.screens.AccountSupport.alertAfter;
import static app.screens.AccountSupport.message;
import static app.screens.AccountSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.myEventsActivity.MyEventsActivity;
import com.cymevo.ui.activities.myTimelineActivity.MyTimelineActivity;
import com.cymevo.ui.activities.profileActivity.AccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import app.banner.PreferenceStore;
import app.start.AppDriver;
import io.navus.timm2021.R;

/**
 * The account screen, opened from the home screen's user image once signed in, its dialogs and
 * the event lists it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Created anew in setUp and stopped in tearDown; the helpers reach the running app only
     * through it.
     */
    private AppDriver driver;
    /**
     * Store of the app under test, read after each action to see what the app saved: user data,
     * push flags, user id and conference id.
     */
    private PreferenceStore prefs;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null);
        prefs = driver.application.getPreferenceStore();
        // The 1 is the conference the sign-out test expects to stay stored, and the my-events test
        // expects it to become 2.
        home = (HomeActivity) driver.home(1);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void profileChangeIsSavedByTheBackend() throws Exception {
        AccountActivity account = openAccount("anna@example.org", "secret1");
        // Right after sign-in, the name loaded for the user must already show on the account
        // screen, before any edit.
        assertTrue(driver.settle().contains("Anna Berg"));
        DialogFragment profile = open(account, R.id.profile, "profile_dialog");
        fieldWithHint(profile.getDialog().getWindow().getDecorView(), "Name").setText("Anna Berg-Huber");
        fieldWithHint(profile.getDialog().getWindow().getDecorView(), "City").setText("Linz");
        // The positive button sends the edited form; the fragment is removed once saving finishes,
        // which is what the wait below polls for.
        press(driver, profile.getDialog(), DialogInterface.BUTTON_POSITIVE);
        driver.waitUntil(() -> dialog(account, "profile_dialog") == null);

        assertEquals("Linz", prefs.getUserData().getCity());
        // Country was not touched in the form, so it must still hold its old value after the save.
        assertEquals("Austria", prefs.getUserData().getCountry());
        assertTrue(driver.settle().contains("Anna Berg-Huber"));
    }

    @Test
    public void passwordChangesOnlyWithTheCurrentPassword() throws Exception {
        AccountActivity account = openAccount("anna@example.org", "secret1");
        DialogFragment password = open(account, R.id.password, "password_dialog");
        fieldWithHint(password.getDialog().getWindow().getDecorView(), "Password").setText("wrong");
        fieldWithHint(password.getDialog().getWindow().getDecorView(), "New password").setText("better1");
        // Kept in a local so the lambda and the retry below act on the same dialog window after
        // the error alert.
        Dialog form = password.getDialog();
        // alertAfter runs the click and returns the alert it raises; a wrong current password is
        // refused with this message.
        assertEquals("The current password is wrong", message(alertAfter(driver, () ->
                ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick())));
        // Closing the error alert must leave the form open with its fields enabled, so the user
        // can retry without reopening it.
        confirm(driver);
        assertTrue(fieldWithHint(form.getWindow().getDecorView(), "New password").isEnabled());

        fieldWithHint(form.getWindow().getDecorView(), "Password").setText("secret1");
        press(driver, form, DialogInterface.BUTTON_POSITIVE);
        driver.waitUntil(() -> dialog(account, "password_dialog") == null);

        // Checked on the backend itself, which must now accept the new password for the same
        // login.
        assertTrue(AccountSupport.backendAccepts(driver, "anna@example.org", "better1"));
    }

    @Test
    public void linkedAccountIsUnlinked() throws Exception {
        AccountActivity account = openAccount("anna@example.org", "secret1");
        DialogFragment accounts = open(account, R.id.accounts, "accounts_dialog");
        assertTrue(row(accounts, "Google").isShown());
        // Clicking a linked row opens a second dialog naming that account, which is found by its
        // own tag.
        row(accounts, "LinkedIn").performClick();
        driver.settle();
        DialogFragment linked = dialog(account, "linked_account_dialog");
        assertEquals("This account is linked with LinkedIn", message(linked.getDialog()));

        press(driver, linked.getDialog(), DialogInterface.BUTTON_POSITIVE);
        driver.waitUntil(() -> dialog(account, "linked_account_dialog") == null);

        // After unlinking, the stored list holds only the remaining account, and the still-open
        // accounts dialog has dropped the row without being reopened.
        assertEquals(Collections.singletonList("Google"), prefs.getUserData().getLinkedAccounts());
        assertNull(row(accounts, "LinkedIn"));
        assertTrue(row(accounts, "Google").isShown());
    }

    @Test
    public void notificationSettingsAreKept() throws Exception {
        AccountActivity account = openAccount("anna@example.org", "secret1");
        DialogFragment settings = open(account, R.id.notifications, "settings_dialog");
        AlertDialog dialog = (AlertDialog) settings.getDialog();
        // Item 1 of the settings list is toggled; the asserts show it is the chat push flag, while
        // general push stays on.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        press(driver, dialog, DialogInterface.BUTTON_POSITIVE);

        assertFalse(prefs.getReceiveChatPush());
        assertTrue(prefs.getReceivePush());
    }

    @Test
    public void signOutEndsTheSessionAndClosesTheScreen() throws Exception {
        AccountActivity account = openAccount("anna@example.org", "secret1");
        account.findViewById(R.id.sign_out).performClick();
        driver.settle();
        confirm(driver);
        // Sign-out asks for confirmation first; the screen finishing marks the end of the session.
        driver.waitUntil(account::isFinishing);

        // The user id is cleared, but accepted terms and the chosen conference survive sign-out.
        assertNull(prefs.getUserId());
        assertTrue(prefs.getTermsAccepted());
        assertEquals(Integer.valueOf(1), prefs.getConferenceId());
    }

    @Test
    public void favouritesOpenTheTimeline() throws Exception {
        AccountActivity account = openAccount("anna@example.org", "secret1");
        account.findViewById(R.id.favorites).performClick();
        assertEquals(MyTimelineActivity.class, driver.next().getClass());
    }

    @Test
    public void chosenEventOfMyEventsIsLoadedThroughTheSplash() throws Exception {
        AccountActivity account = openAccount("jonas@example.org", "secret2");
        account.findViewById(R.id.my_events).performClick();
        MyEventsActivity events = (MyEventsActivity) driver.next();
        RecyclerView list = events.findViewById(R.id.recycler_view);
        // The list fills asynchronously, so the test waits for its single row before checking the
        // texts.
        driver.waitUntil(() -> list.getChildCount() == 1);
        assertTrue(driver.settle().contains("Cardio Update 2021"));

        list.getChildAt(0).performClick();

        // Choosing the event passes through further screens; nextUntil steps on until the home
        // screen appears, and by then the stored conference id is 2.
        driver.nextUntil(HomeActivity.class);
        assertEquals(Integer.valueOf(2), prefs.getConferenceId());
        assertTrue(driver.settle().contains("Cardio Update 2021"));
    }

    /**
     * Signs in on the home screen, then taps the user image; the cast fails if the started screen
     * is not the account screen.
     */
    private AccountActivity openAccount(String login, String password) throws Exception {
        AccountSupport.signIn(driver, home, login, password);
        home.findViewById(R.id.user_image).performClick();
        return (AccountActivity) driver.next();
    }

    /**
     * Clicks a row, lets pending work finish, and returns the fragment shown under the tag, or
     * null if none is shown.
     */
    private DialogFragment open(Activity screen, int row, String tag) throws InterruptedException {
        screen.findViewById(row).performClick();
        driver.settle();
        return dialog(screen, tag);
    }

    /**
     * Returns null once the dialog has been dismissed and its fragment removed, which the tests
     * poll for.
     */
    private static DialogFragment dialog(Activity screen, String tag) {
        return (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Finds the text view with exactly this text in the dialog's window, or null when no such row
     * is shown.
     */
    private static TextView row(DialogFragment dialog, String text) {
        return AccountSupport.textView(dialog.getDialog().getWindow().getDecorView(), text);
    }
}
