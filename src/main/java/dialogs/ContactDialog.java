/*
 * Alert dialog with the contact text; its email button asks the app's intent router to start a
 * support email, and close only dismisses it.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import io.navus.timm2021.R;

/**
 * How to reach the organisers.
 */
public class ContactDialog extends BaseDialog {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.contact)
                .setMessage(R.string.contact_info)
                .setPositiveButton(R.string.email, (dialog, which) -> component().intentRouter().sendSupportEmail(requireContext()))
                .setNegativeButton(R.string.close, null)
                .create();
    }
}
