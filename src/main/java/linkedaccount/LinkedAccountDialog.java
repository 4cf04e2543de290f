package linkedaccount;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import dialogs.BaseDialog;
import io.navus.timm2021.R;

/**
 * Tells which sign-in method an account is linked with.
 */
public class LinkedAccountDialog extends BaseDialog {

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
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.accounts)
                .setMessage(getString(R.string.linked_with, requireArguments().getString("method")))
                .setPositiveButton(R.string.close, null)
                .create();
    }
}
