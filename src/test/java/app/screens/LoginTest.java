/*
 * Checks the login dialog opened from the home screen of conference 1 by filling its fields,
 * submitting, and answering its alerts with the AccountSupport helpers. Each test then reads the
 * result in two places: the app's preference store and the backend, which is asked whether a login
 * and password are accepted. The lambda passed to submit or waitUntil names the state the form
 * should reach before the test goes on. setUp builds a fresh AppDriver for every test, and
 * tearDown stops it.
 */
package app.screens;

import static app.screens.AccountSupport.alertAfter;
import static app.screens.AccountSupport.confirm;
import static app.screens.AccountSupport.loginDialog;
import static app.screens.AccountSupport.message;
import static app.screens.AccountSupport.openLogin;
import static app.screens.AccountSupport.shown;
import static app.screens.AccountSupport.submit;
import static app.screens.AccountSupport.type;
import static app.screens.AccountSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cymevo.models.UserData;
import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.customViews.MTextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.banner.PreferenceStore;
import app.start.AppDriver;
import io.navus.timm2021.R;

/**
 * The login dialog, opened from the home screen's user image: login, registration, password
 * reset with an access code, and the host's part after it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppDriver driver;
    private PreferenceStore prefs;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null);
        // Holds the stored user id and user data, which tell whether a sign-in took effect.
        prefs = driver.application.getPreferenceStore();
        // The cast is needed because the tests read the avatar view, which only HomeActivity
        // offers; the argument is the conference id, as in Screens.home.
        home = (HomeActivity) driver.home(1);
    }

    @After
    public void tearDown() {
        // Stopping the driver after each test means no state carries into the next test's new
        // driver.
        driver.stop();
    }

    @Test
    public void loginClosesTheDialogAndTheHomeScreenShowsTheUser() throws Exception {
        // A known account: after sign-in the dialog is gone, user id 1 is stored and the avatar
        // carries the user's name.
        AccountSupport.signIn(driver, home, "anna@example.org", "secret1");

        assertNull(loginDialog(home));
        assertEquals(Integer.valueOf(1), prefs.getUserId());
        assertEquals("Anna Berg", home.getAvatarView().getContentDescription());
    }

    @Test
    public void unknownLoginRegistersAfterConfirmation() throws Exception {
        DialogFragment login = openLogin(driver, home);
        type(login, R.id.login_input, "nora@example.org");
        // An unknown email leads to registration; the wait ends once the speciality field has an
        // adapter, so its suggestions are ready before typing.
        submit(driver, login, () -> ((AutoCompleteTextView) view(login, R.id.speciality_input)).getAdapter() != null);
        assertEquals(View.VISIBLE, view(login, R.id.name_layout).getVisibility());
        type(login, R.id.name_input, "Nora Lind");
        type(login, R.id.password_input, "pass4");
        type(login, R.id.city_input, "Graz");
        type(login, R.id.speciality_input, "Cardiology");

        // The first alert repeats the entered details for confirmation before anything is sent.
        AlertDialog details = alertAfter(driver, () -> view(login, R.id.submit_button).performClick());
        assertTrue(message(details).contains("Name: Nora Lind"));
        // Accepting the details yields a second alert, whose positive button ends the flow.
        AlertDialog done = alertAfter(driver, () -> details.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close keeps the preference reads below from racing the
        // registration.
        driver.waitUntil(() -> loginDialog(home) == null);

        assertNull(loginDialog(home));
        UserData user = prefs.getUserData();
        assertEquals("nora@example.org", user.getEmail());
        assertEquals("Cardiology", user.getSpeciality());
        assertTrue(user.getHcp());
        assertEquals("Nora Lind", home.getAvatarView().getContentDescription());
        // The new password must work against the backend, not only in the stored profile.
        assertTrue(AccountSupport.backendAccepts(driver, "nora@example.org", "pass4"));
    }

    @Test
    public void forgottenPasswordIsResetWithTheAccessCodeSent() throws Exception {
        DialogFragment login = openLogin(driver, home);
        type(login, R.id.login_input, "clara@example.org");
        // The first submit of a known email only reveals the password field.
        submit(driver, login, shown(login, R.id.password_layout));
        view(login, R.id.forgot_password).performClick();
        // Forgot password plus submit reveals the code field, and the backend records which code
        // it sent to this address.
        submit(driver, login, shown(login, R.id.code_layout));
        String code = driver.backend().sentAccessCode("clara@example.org");
        assertEquals("Enter the access code sent for clara@example.org",
                ((TextView) view(login, R.id.message_view)).getText().toString());

        type(login, R.id.code_input, "wrong");
        type(login, R.id.password_input, "fresh3");
        // A wrong code raises an alert, and confirm closes it, while the user id stays unset.
        assertEquals("Invalid access code", message(alertAfter(driver, () -> view(login, R.id.submit_button).performClick())));
        confirm(driver);
        assertNull(prefs.getUserId());

        type(login, R.id.code_input, code);
        // The password fresh3 typed earlier is still in its field, so only the code changes here.
        submit(driver, login, () -> loginDialog(home) == null);

        assertEquals(Integer.valueOf(3), prefs.getUserId());
        assertTrue(AccountSupport.backendAccepts(driver, "clara@example.org", "fresh3"));
        // After the reset, fresh3 works and the old secret3 no longer does.
        assertFalse(AccountSupport.backendAccepts(driver, "clara@example.org", "secret3"));
    }

    @Test
    public void wrongInputKeepsTheUserSignedOutWithTheFormUsable() throws Exception {
        DialogFragment login = openLogin(driver, home);
        type(login, R.id.login_input, "anna@example.org");
        submit(driver, login, shown(login, R.id.password_layout));
        // Submitting with an empty password sets an error on its layout instead of calling the
        // backend.
        submit(driver, login, () -> error(login, R.id.password_layout) != null);
        assertEquals("Required", error(login, R.id.password_layout));

        type(login, R.id.password_input, "wrong");
        assertEquals("Wrong login or password", message(alertAfter(driver, () -> view(login, R.id.submit_button).performClick())));
        confirm(driver);
        assertNull(prefs.getUserId());
        // After a failed login the submit button is enabled again, so the user can retry.
        assertTrue(view(login, R.id.submit_button).isEnabled());

        type(login, R.id.login_input, "new@example.org");
        // Changing to an unknown email in the same form switches it to registration.
        submit(driver, login, shown(login, R.id.name_layout));
        type(login, R.id.name_input, "New User");
        type(login, R.id.password_input, "pass");
        // A registration without a speciality stops at the field error "Required", and no user is
        // stored.
        submit(driver, login, () -> error(login, R.id.speciality_layout) != null);
        assertEquals("Required", error(login, R.id.speciality_layout));
        assertNull(prefs.getUserId());
    }

    /**
     * Turns the layout's error into a String, or null when there is none, so both assertEquals and
     * the null checks in wait conditions can use it.
     */
    private static String error(DialogFragment dialog, int layout) {
        CharSequence error = ((MTextInputLayout) view(dialog, layout)).getError();
        return error == null ? null : error.toString();
    }
}
