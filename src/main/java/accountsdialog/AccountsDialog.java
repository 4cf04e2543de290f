/*
 * Builds an alert dialog whose view is a list of the stored user's linked sign-in methods.
 * refreshAccounts rebuilds the rows from PreferenceStore and can be called again after the user
 * data changes; before onCreateDialog has built the list it returns at once. A tap on a row casts
 * the hosting activity to Listener, so that activity must implement it.
 */
package accountsdialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.List;

import dialogs.BaseDialog;
import io.navus.timm2021.R;

/**
 * The sign-in methods linked with the account; picking one opens it on the hosting screen.
 */
public class AccountsDialog extends BaseDialog {
    private LinearLayout list;

    /**
     * The screen hosting the dialog.
     */
    public interface Listener {

        void showLinkedAccountDialog(String method);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        list = form(requireContext());
        refreshAccounts();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.accounts)
                .setView(list)
                .setPositiveButton(R.string.close, null)
                .create();
    }

    /**
     * Lists the accounts of the stored user again, after a change.
     */
    public void refreshAccounts() {
        if (list == null) return;
        list.removeAllViews();
        List<String> methods = component().preferenceStore().getUserData().getLinkedAccounts();
        // An empty list gets one disabled notice row instead of method rows.
        if (methods.isEmpty()) addRow(getString(R.string.no_linked_accounts)).setEnabled(false);
        for (String method : methods) {
            // The activity is looked up when the row is tapped, not when it is built, and each row
            // reports its own method.
            addRow(method).setOnClickListener(v -> ((Listener) requireActivity()).showLinkedAccountDialog(method));
        }
    }

    private TextView addRow(String text) {
        TextView row = new TextView(requireContext());
        row.setText(text);
        row.setPadding(0, 24, 0, 24);
        list.addView(row);
        return row;
    }
}
