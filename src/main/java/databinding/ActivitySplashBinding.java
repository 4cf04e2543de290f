/*
 * Binds the splash screen's swipe-to-refresh container, progress bar and progress text to final
 * fields. Each is found once by id under the given root, through the static bind.
 */
package databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.navus.timm2021.R;

/** Binding of layout/activity_splash.xml, as the data-binding compiler generates it. */
public class ActivitySplashBinding extends ViewDataBinding {
    public final SwipeRefreshLayout swipeRefreshLayout;
    public final ProgressBar progressBar;
    public final TextView progressText;

    private ActivitySplashBinding(View root) {
        super(root);
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        progressBar = root.findViewById(R.id.progress_bar);
        progressText = root.findViewById(R.id.progress_text);
    }

    public static ActivitySplashBinding bind(View root) {
        return new ActivitySplashBinding(root);
    }
}
