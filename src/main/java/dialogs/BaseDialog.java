/*
 * Base for dialogs that need the app's Dagger component or the account presenter, with helpers
 * that build a padded vertical form of EditText fields.
 */
package dialogs;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.cymevo.MyApplication;
import com.cymevo.ui.activities.profileActivity.AccountActivity;

import account.AccountPresenter;
import app.di.AppComponent;
import di.AccountModule;

/**
 * The account screen's dialogs: forms of text fields. Changes go through the account presenter,
 * whose results reach the screen (AccountView), which locks, closes or refreshes the dialogs.
 */
public class BaseDialog extends DialogFragment {
    private AccountPresenter presenter;

    protected AppComponent component() {
        // The application object must be MyApplication, or the cast throws.
        return ((MyApplication) requireContext().getApplicationContext()).getAppComponent();
    }

    protected AccountPresenter presenter() {
        // Built once per dialog and cached; the host must be an AccountActivity, else this throws
        // ClassCastException, and the dialog must be attached for requireActivity to succeed.
        if (presenter == null) presenter = component().accountPresenter(new AccountModule((AccountActivity) requireActivity()));
        return presenter;
    }

    protected static EditText addField(LinearLayout form, int hint, String value) {
        Context context = form.getContext();
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setText(value);
        form.addView(field);
        return field;
    }

    protected static LinearLayout form(Context context) {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        // Padding is in raw pixels: 48 on each side, 24 on top, none below.
        form.setPadding(48, 24, 48, 0);
        return form;
    }
}
