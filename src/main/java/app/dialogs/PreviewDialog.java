/*
 * A dialog fragment that shows a title and HTML-formatted text with a close button. newInstance
 * stores both strings in the fragment arguments, which survive recreation, and onCreateDialog
 * reads them back.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.banner.HtmlFormatter;
import io.navus.timm2021.R;

/**
 * Shows a titled HTML text, such as the terms or an info page.
 */
public class PreviewDialog extends DialogFragment {

    public static PreviewDialog newInstance(String title, String content) {
        PreviewDialog dialog = new PreviewDialog();
        Bundle arguments = new Bundle();
        // The keys "title" and "content" must match the ones read in onCreateDialog, or the dialog
        // shows nothing there.
        arguments.putString("title", title);
        arguments.putString("content", content);
        dialog.setArguments(arguments);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if the fragment was made without newInstance, so that factory is
        // the only supported way in.
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString("title"))
                .setMessage(HtmlFormatter.fromHtml(requireArguments().getString("content")))
                .setPositiveButton(R.string.close, null)
                .create();
    }
}
