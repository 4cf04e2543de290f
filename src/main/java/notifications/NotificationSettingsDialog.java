/*
 * Shows three checkboxes filled from the preference store. All three values are written back only
 * when save is pressed, and cancel leaves the stored values untouched.
 */
package notifications;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cymevo.MyApplication;

import app.banner.PreferenceStore;
import io.navus.timm2021.R;

/**
 * Which notifications the user receives: push messages, chat messages, sound.
 */
public class NotificationSettingsDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PreferenceStore prefs = ((MyApplication) requireContext().getApplicationContext()).getPreferenceStore();
        // The order must match the entries of R.array.notification_settings, because ticking the
        // box at index which sets checked[which].
        boolean[] checked = {prefs.getReceivePush(), prefs.getReceiveChatPush(), prefs.getReceiveSound()};
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notifications)
                .setMultiChoiceItems(R.array.notification_settings, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // Indices 0, 1 and 2 are push, chat push and sound, the same order in which
                    // the array was filled.
                    prefs.setReceivePush(checked[0]);
                    prefs.setReceiveChatPush(checked[1]);
                    prefs.setReceiveSound(checked[2]);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
