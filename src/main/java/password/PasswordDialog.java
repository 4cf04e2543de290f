package password;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.cymevo.models.apiPostModels.UserPost;

import dialogs.BaseDialog;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Changes the signed-in user's password.
 */
public class PasswordDialog extends BaseDialog {
    private final CompositeDisposable disposables = new CompositeDisposable();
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
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            setInputsEnabled(false);
            disposables.add(component().userService()
                    .changePassword(new UserPost().setPassword(current.getText().toString()).setNewPassword(changed.getText().toString()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        Toast.makeText(requireContext(), R.string.password_changed, Toast.LENGTH_SHORT).show();
                        dismiss();
                    }, e -> {
                        setInputsEnabled(true);
                        Toast.makeText(requireContext(), component().errorMessages().parseError(e), Toast.LENGTH_LONG).show();
                    }));
        }));
        return dialog;
    }

    public void setInputsEnabled(boolean enabled) {
        for (int i = 0; form != null && i < form.getChildCount(); i++) form.getChildAt(i).setEnabled(enabled);
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
