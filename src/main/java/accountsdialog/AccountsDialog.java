package accountsdialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.cymevo.models.UserData;

import dialogs.BaseDialog;
import io.navus.timm2021.R;

/**
 * The account the user is signed in with.
 */
public class AccountsDialog extends BaseDialog {

    /**
     * The screen hosting the dialog.
     */
    public interface Listener {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.accounts)
                .setMessage(describe())
                .setPositiveButton(R.string.close, null)
                .create();
    }

    public void refreshAccounts() {
        if (getDialog() instanceof AlertDialog) ((AlertDialog) getDialog()).setMessage(describe());
    }

    private String describe() {
        UserData user = component().preferenceStore().getUserData();
        return user.getName() + "\n" + user.getEmail();
    }
}
