/*
 * Binds the scanner screen's code input and submit button, both from the app's own view types, to
 * final fields found once by id under the given root. The static bind is the only way to build
 * one.
 */
package databinding;

import android.view.View;
import androidx.databinding.ViewDataBinding;
import com.cymevo.ui.customViews.MEditText;
import com.cymevo.ui.customViews.MMaterialButton;
import io.navus.timm2021.R;

/** Binding of layout/activity_scanner.xml, as the data-binding compiler generates it. */
public class ActivityScannerBinding extends ViewDataBinding {
    public final MEditText codeInput;
    public final MMaterialButton submitButton;

    private ActivityScannerBinding(View root) {
        super(root);
        codeInput = root.findViewById(R.id.code_input);
        submitButton = root.findViewById(R.id.submit_button);
    }

    public static ActivityScannerBinding bind(View root) {
        return new ActivityScannerBinding(root);
    }
}
