/*
 * Binds the exhibitor information content section: name, description, booth and subtitle texts, a
 * logo, a map button, a scroll view, five contact or social text views and a check-in chip. Each
 * is looked up once by id under the root handed to bind. That root is the content child passed in
 * by ActivityExhibitorInformationBinding, so lookups never reach beyond it. Several fields use the
 * app's own view types, and the layout must declare those same classes at those ids for the typed
 * assignments to hold.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.cymevo.ui.customViews.MChip;
import com.cymevo.ui.customViews.MMaterialButton;
import com.cymevo.ui.customViews.MTextView;
import com.cymevo.ui.customViews.NestedScrollViewFixed;

import io.navus.timm2021.R;

/** Binding of layout/content_exhibitor_information.xml, as the data-binding compiler generates it. */
public class ContentExhibitorInformationBinding extends ViewDataBinding {
    public final TextView nameText;
    public final TextView descriptionText;
    public final TextView boothText;
    public final TextView subtitleText;
    public final ImageView logoImage;
    public final MMaterialButton mapButton;
    public final NestedScrollViewFixed scrollView;
    /**
     * The five contact and social fields share the MTextView type, so code can treat them alike.
     */
    public final MTextView phoneText;
    public final MTextView websiteText;
    public final MTextView emailText;
    public final MTextView twitterText;
    public final MTextView instagramText;
    /**
     * Uses the app's MChip type, so the layout must declare that class at this id for the typed
     * assignment to hold.
     */
    public final MChip checkInChip;

    private ContentExhibitorInformationBinding(View root) {
        super(root);
        nameText = root.findViewById(R.id.name_text);
        descriptionText = root.findViewById(R.id.description_text);
        boothText = root.findViewById(R.id.booth_text);
        subtitleText = root.findViewById(R.id.subtitle_text);
        logoImage = root.findViewById(R.id.logo_image);
        mapButton = root.findViewById(R.id.map_button);
        scrollView = root.findViewById(R.id.scroll_view);
        phoneText = root.findViewById(R.id.phone_text);
        websiteText = root.findViewById(R.id.website_text);
        emailText = root.findViewById(R.id.email_text);
        twitterText = root.findViewById(R.id.twitter_text);
        instagramText = root.findViewById(R.id.instagram_text);
        checkInChip = root.findViewById(R.id.check_in_chip);
    }

    public static ContentExhibitorInformationBinding bind(View root) {
        return new ContentExhibitorInformationBinding(root);
    }
}
