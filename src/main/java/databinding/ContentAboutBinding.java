/*
 * Binds the about content section's single text view, looked up once by id under the root handed
 * to bind.
 */
package databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import io.navus.timm2021.R;

/** Binding of layout/content_about.xml, as the data-binding compiler generates it. */
public class ContentAboutBinding extends ViewDataBinding {
    public final TextView aboutText;

    private ContentAboutBinding(View root) {
        super(root);
        aboutText = root.findViewById(R.id.about_text);
    }

    public static ContentAboutBinding bind(View root) {
        return new ContentAboutBinding(root);
    }
}
