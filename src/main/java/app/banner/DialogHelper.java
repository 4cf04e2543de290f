/*
 * Wraps AlertDialog.Builder for the app's confirmations, messages and choices, plus a progress
 * dialog and opening a link in another app. Methods named show display their dialog at once;
 * createConfirmDialog returns a dialog that is not yet shown, while createMessageDialog and both
 * createDialog methods show it and also return it. A null button listener still closes the dialog
 * when the button is pressed.
 */
package app.banner;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.cymevo.MyApplication;

import io.navus.timm2021.R;

/**
 * The app's dialogs and link opening. A null listener just closes the dialog.
 */
public class DialogHelper {

    /**
     * Not cancelable, so back and outside taps are ignored and only OK closes it.
     */
    public void showMessage(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * When no installed app can view the address, the exception is logged and the tap has no
     * visible effect.
     */
    public void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            MyApplication.logException(e);
        }
    }

    /**
     * Asks before leaving the app for a link.
     */
    public void showConfirmDialog(Context context, DialogInterface.OnClickListener listener) {
        // The listener runs only on Yes; No just closes the dialog.
        showOpenLinkDialog(context, listener);
    }

    /**
     * Takes string resource ids for all texts; cancelable decides whether back or an outside tap
     * may dismiss it.
     */
    public void showConfirmDialog(Context context, int message, int title, int positive, int negative,
                                  DialogInterface.OnClickListener positiveListener,
                                  DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .show();
    }

    /**
     * The message is text rather than a resource id, and Cancel only closes the dialog.
     */
    public void showConfirm(Context context, int title, CharSequence message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Like the resource-id showConfirmDialog but with text for the message and the builder's
     * default cancelable setting.
     */
    public void showChoice(Context context, CharSequence message, int title, int positive, int negative,
                           DialogInterface.OnClickListener positiveListener,
                           DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .show();
    }

    public ProgressDialog showProgressDialog(Context context, String message) {
        // Indeterminate and not cancelable, so it stays until the caller dismisses the returned
        // dialog.
        return ProgressDialog.show(context, null, message, true, false);
    }

    public void showOpenLinkDialog(Context context, DialogInterface.OnClickListener listener) {
        // Only Yes runs the listener; No closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(R.string.open_link)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void showCallDialog(Context context, DialogInterface.OnClickListener listener) {
        // As with link opening, only Yes runs the listener.
        new AlertDialog.Builder(context)
                .setMessage(R.string.call_confirm)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * The listener runs when the dialog is closed without logging in.
     */
    public void showLoginRequiredDialog(Context context, IntentRouter router, DialogInterface.OnClickListener listener) {
        // The login button hands over to the router and does not call the listener; not
        // cancelable, so one of the two buttons must be chosen.
        new AlertDialog.Builder(context)
                .setTitle(R.string.info)
                .setMessage(R.string.login_required)
                .setCancelable(false)
                .setPositiveButton(R.string.login, (dialog, which) -> router.showLoginDialog(context))
                .setNegativeButton(R.string.close, listener)
                .show();
    }

    public AlertDialog createConfirmDialog(Context context, int title, CharSequence message,
                                           DialogInterface.OnClickListener positiveListener,
                                           DialogInterface.OnClickListener negativeListener) {
        // Built but not shown, so the caller decides when to show it; neither back nor an outside
        // tap dismisses it.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, positiveListener)
                .setNegativeButton(R.string.no, negativeListener)
                .create();
    }

    public AlertDialog createMessageDialog(Context context, String message, DialogInterface.OnClickListener positiveListener,
                                           DialogInterface.OnClickListener negativeListener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(R.string.cancel, negativeListener)
                .create();
        // Shown before returning, so the caller gets a dialog already on screen that stays until a
        // button is pressed.
        dialog.show();
        return dialog;
    }

    public AlertDialog createDialog(Context context, String message, String title, int positive, int negative,
                                    DialogInterface.OnClickListener positiveListener,
                                    DialogInterface.OnClickListener negativeListener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .create();
        // Same as createMessageDialog but with a title and chosen button labels.
        dialog.show();
        return dialog;
    }

    /**
     * The dialog that closes a completed registration.
     */
    public Dialog createDialog(Context context) {
        // Builder.show creates and shows the dialog in one step and returns it.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.registration)
                .setMessage(R.string.registration_done)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
