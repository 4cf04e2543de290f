/*
 * Gives access to the map screen's top banner image, looked up by id once; each call to bind
 * creates a new binding.
 */
package y2;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import io.navus.timm2021.R;

/** Binding of layout/activity_maps.xml, as the data-binding compiler generates it. */
public class MapsActivityBinding extends ViewDataBinding {
    public final ImageView topBanner;

    private MapsActivityBinding(View root) {
        super(root);
        topBanner = root.findViewById(R.id.top_banner);
    }

    public static MapsActivityBinding bind(View root) {
        return new MapsActivityBinding(root);
    }
}
