/*
 * Shows a dialog naming one linked sign-in method, with an unlink button that asks the presenter
 * to unlink it and a close button. The method travels through the fragment arguments, so it is
 * still there if the dialog is re-created.
 */
package linkedaccount;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import dialogs.BaseDialog;
import io.navus.timm2021.R;

/**
 * One sign-in method linked with the account, which can be unlinked. It stays open until the
 * account screen reports the result.
 */
public class LinkedAccountDialog extends BaseDialog {

    /**
     * Stores the method under the "method" key, which onCreateDialog reads back.
     */
    public static LinkedAccountDialog newInstance(String method) {
        LinkedAccountDialog dialog = new LinkedAccountDialog();
        Bundle arguments = new Bundle();
        arguments.putString("method", method);
        dialog.setArguments(arguments);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String method = requireArguments().getString("method");
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.accounts)
                .setMessage(getString(R.string.linked_with, method))
                .setPositiveButton(R.string.unlink, null)
                .setNegativeButton(R.string.close, null)
                .create();
        // The unlink listener is set once the dialog is shown, because AlertDialog buttons exist
        // only then. It replaces the builder's null listener, which would have dismissed the
        // dialog on click, so unlinking leaves the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                presenter().unlinkAccount(method)));
        return dialog;
    }
}
