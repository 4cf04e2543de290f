package databinding;

import android.view.SurfaceView;
import android.view.View;
import androidx.databinding.ViewDataBinding;
import io.navus.timm2021.R;

/** Binding of layout/activity_scanner.xml, as the data-binding compiler generates it. */
public class ActivityScannerBinding extends ViewDataBinding {
    public final SurfaceView preview;

    private ActivityScannerBinding(View root) {
        super(root);
        preview = root.findViewById(R.id.preview);
    }

    public static ActivityScannerBinding bind(View root) {
        return new ActivityScannerBinding(root);
    }
}
