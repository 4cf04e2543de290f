package app.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymevo.ui.activities.homeActivity.HomeActivity;

import org.robolectric.shadows.ShadowDialog;

import app.start.AppDriver;

/**
 * What the screen tests share: a stored conference opening at home, and finding what a screen
 * shows or started.
 */
final class Screens {

    /**
     * The app started as after an earlier visit: the conference is stored, so it opens at home.
     */
    static HomeActivity home(AppDriver driver, int conferenceId) throws Exception {
        HomeActivity home = (HomeActivity) driver.home(conferenceId);
        // the home screen asks for changes when it opens
        driver.waitUntil(() -> driver.application.getPreferenceStore().getTimeOfNews() > 0);
        driver.settle();
        return home;
    }

    /**
     * The visible view showing the text, under the root.
     */
    static View withText(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View withText(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
        return view;
    }

    /**
     * Taps the row (or button) showing the text and answers the screen it opened.
     */
    static Intent tap(Activity activity, String text) {
        click(activity, text);
        return started(activity);
    }

    static void click(Activity activity, String text) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what the screen opened before
        }
        View view = withText(activity, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Taps the action of the snackbar shown and answers the screen it opened.
     */
    static Intent snackbarAction(Activity activity) {
        activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        return started(activity);
    }

    /**
     * The dialog shown last, once it shows the text.
     */
    static Dialog dialogShowing(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || withText(dialog.getWindow().getDecorView(), text) == null) {
            throw new AssertionError("no dialog showing \"" + text + "\"");
        }
        return dialog;
    }

    static Intent started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) throw new AssertionError(activity.getClass().getSimpleName() + " opened nothing");
        return intent;
    }
}
