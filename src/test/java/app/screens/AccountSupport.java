package app.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.start.AppDriver;
import io.navus.timm2021.R;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Signs in through the login dialog and answers its forms and alerts, as the account screens'
 * tests need.
 */
final class AccountSupport {

    private AccountSupport() {
    }

    /**
     * Opens the login dialog from the user image of the screen, as a signed-out user does.
     */
    static DialogFragment openLogin(AppDriver driver, Activity screen) throws InterruptedException {
        screen.findViewById(R.id.user_image).performClick();
        driver.settle();
        return loginDialog(screen);
    }

    static DialogFragment loginDialog(Activity screen) {
        return (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("login_dialog");
    }

    static void type(DialogFragment dialog, int id, String text) {
        EditText field = dialog.requireView().findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    /**
     * Submits the login form and lets the app work until the condition holds.
     */
    static void submit(AppDriver driver, DialogFragment dialog, BooleanSupplier until) throws InterruptedException {
        view(dialog, R.id.submit_button).performClick();
        driver.waitUntil(until);
        driver.settle();
    }

    static BooleanSupplier shown(DialogFragment dialog, int id) {
        return () -> view(dialog, id).getVisibility() == View.VISIBLE;
    }

    static View view(DialogFragment dialog, int id) {
        return dialog.requireView().findViewById(id);
    }

    static void signIn(AppDriver driver, Activity screen, String login, String password) throws InterruptedException {
        DialogFragment dialog = openLogin(driver, screen);
        type(dialog, R.id.login_input, login);
        submit(driver, dialog, shown(dialog, R.id.password_layout));
        type(dialog, R.id.password_input, password);
        submit(driver, dialog, () -> loginDialog(screen) == null);
    }

    /**
     * The alert dialog shown last, such as a confirmation or an error message.
     */
    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the action and lets the app work until it shows an alert, which is returned.
     */
    static AlertDialog alertAfter(AppDriver driver, Runnable action) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        driver.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return latestAlert();
    }

    static void press(AppDriver driver, Dialog dialog, int which) throws InterruptedException {
        ((AlertDialog) dialog).getButton(which).performClick();
        driver.settle();
    }

    static void confirm(AppDriver driver) throws InterruptedException {
        press(driver, latestAlert(), DialogInterface.BUTTON_POSITIVE);
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The text field of a form with the given hint.
     */
    static EditText fieldWithHint(View root, String hint) {
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText field = fieldWithHint(((ViewGroup) root).getChildAt(i), hint);
                if (field != null) return field;
            }
        }
        return null;
    }

    /**
     * The text view showing the given text.
     */
    static TextView textView(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView view = textView(((ViewGroup) root).getChildAt(i), text);
                if (view != null) return view;
            }
        }
        return null;
    }

    /**
     * Whether the backend signs in with these credentials, asked as another client would.
     */
    static boolean backendAccepts(AppDriver driver, String login, String password) throws Exception {
        String json = "{\"login\":\"" + login + "\",\"password\":\"" + password + "\"}";
        Request request = new Request.Builder().url(driver.application.getString(R.string.base_url) + "users/login")
                .post(RequestBody.create(json, MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.isSuccessful();
        }
    }
}
