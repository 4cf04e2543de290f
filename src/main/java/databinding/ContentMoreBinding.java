/*
 * Holds direct references to the views of the content_more layout, each looked up once by id under
 * the root given to bind, so the hosting screen can read the public fields to set texts and wire
 * the buttons without searching the tree again.
 */
package databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.cymevo.ui.customViews.MMaterialOutlineButton;

import io.navus.timm2021.R;

/** Binding of layout/content_more.xml, as the data-binding compiler generates it. */
public class ContentMoreBinding extends ViewDataBinding {
    public final MMaterialOutlineButton ticketsButton;
    public final TextView twitterText;
    public final TextView aboutText;
    public final TextView conferenceText;
    public final LinearLayout infoContainer;
    /**
     * The buttons from here on are typed as plain View, so only click handling and visibility are
     * available without a cast.
     */
    public final View termsButton;
    public final View privacyButton;
    public final View helpButton;
    public final View rateButton;
    public final View shareButton;
    public final View aboutButton;
    public final View contactButton;

    private ContentMoreBinding(View root) {
        super(root);
        // findViewById searches only below root and returns null for an id it does not find; a
        // view whose class differs from the field type fails with ClassCastException on
        // assignment.
        ticketsButton = root.findViewById(R.id.tickets_button);
        twitterText = root.findViewById(R.id.twitter_text);
        aboutText = root.findViewById(R.id.about_text);
        conferenceText = root.findViewById(R.id.conference_text);
        infoContainer = root.findViewById(R.id.info_container);
        termsButton = root.findViewById(R.id.terms_button);
        privacyButton = root.findViewById(R.id.privacy_button);
        helpButton = root.findViewById(R.id.help_button);
        rateButton = root.findViewById(R.id.rate_button);
        shareButton = root.findViewById(R.id.share_button);
        aboutButton = root.findViewById(R.id.about_button);
        contactButton = root.findViewById(R.id.contact_button);
    }

    public static ContentMoreBinding bind(View root) {
        return new ContentMoreBinding(root);
    }
}
