/*
 * Builds an AlertDialog around a form of two password-masked fields, the current and the new
 * password. The save button's click listener is attached once the dialog is shown and sends both
 * texts to the presenter's changePassword. setInputsEnabled lets the caller lock or unlock every
 * field while that request runs.
 */
package password;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import dialogs.BaseDialog;
import io.navus.timm2021.R;

/**
 * Changes the signed-in user's password. It stays open until the account screen reports the
 * result: closed on success, its inputs enabled again on an error.
 */
public class PasswordDialog extends BaseDialog {
    private LinearLayout form;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        form = form(requireContext());
        EditText current = addField(form, R.string.password, null);
        EditText changed = addField(form, R.string.new_password, null);
        current.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        changed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.password)
                .setView(form)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The button exists only once the dialog is shown, and replacing its click listener here
        // stops AlertDialog's default dismiss on click.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                presenter().changePassword(current.getText().toString(), changed.getText().toString())));
        return dialog;
    }

    public void setInputsEnabled(boolean enabled) {
        // Before onCreateDialog has built the form, form is null and the loop does nothing.
        for (int i = 0; form != null && i < form.getChildCount(); i++) form.getChildAt(i).setEnabled(enabled);
    }
}
