package dialogs;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.cymevo.MyApplication;

import app.di.AppComponent;

/**
 * The account screen's dialogs: forms of text fields.
 */
public class BaseDialog extends DialogFragment {

    protected AppComponent component() {
        return ((MyApplication) requireContext().getApplicationContext()).getAppComponent();
    }

    protected static EditText addField(LinearLayout form, int hint, String value) {
        Context context = form.getContext();
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setText(value);
        form.addView(field);
        return field;
    }

    protected static LinearLayout form(Context context) {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 24, 48, 0);
        return form;
    }
}
