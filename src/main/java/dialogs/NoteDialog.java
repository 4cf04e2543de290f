/*
 * Alert dialog with one text field; on save it hands non-empty text to the host activity, which
 * must implement NoteDialogListener.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import io.navus.timm2021.R;

/**
 * Asks for a new note; the hosting screen saves it.
 */
public class NoteDialog extends DialogFragment {

    public interface NoteDialogListener {

        void saveNote(String text);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText input = new EditText(requireContext());
        input.setHint(R.string.note_hint);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notes)
                .setView(input)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // Empty input saves nothing, yet the dialog still closes; a host that is not a
                    // NoteDialogListener throws ClassCastException here.
                    if (input.getText().length() > 0) ((NoteDialogListener) requireActivity()).saveNote(input.getText().toString());
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
