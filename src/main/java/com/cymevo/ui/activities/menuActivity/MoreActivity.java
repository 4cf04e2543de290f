/*
 * Builds the "More" menu screen from the event settings in prefs. It fills in the about title, the
 * tickets button, the Twitter and conference rows, and one tappable row for each "info" page item.
 * It wires each fixed button to an action such as opening another screen, a URL, a support email,
 * a store page or a share chooser. Dagger injects the router, chat session and theme colors in
 * initViews, and onAfterBindings caches the binding's views into fields that onCreate and the
 * click handlers read. Each resume refreshes the user name and login label before binding the
 * avatar, and the notification badge shows the size of the stored notification set.
 */
package com.cymevo.ui.activities.menuActivity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ShareCompat;

import app.base.BaseActivity;

import app.data.ChatState;

import com.cymevo.MyApplication;
import com.cymevo.models.PageItem;
import com.cymevo.models.PropertySettings;
import com.cymevo.ui.activities.aboutActivity.AboutActivity;
import com.cymevo.ui.activities.congressActivity.InfoActivity;
import com.cymevo.ui.activities.notificationActivity.NotificationActivity;
import com.cymevo.ui.customViews.AvatarView;
import com.cymevo.ui.customViews.MMaterialOutlineButton;

import databinding.ActivityMoreBinding;

import dialogs.ContactDialog;

import io.navus.timm2021.R;
import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Inject;

import app.banner.HtmlFormatter;
import app.banner.IntentRouter;
import app.banner.ThemeColors;

public class MoreActivity extends BaseActivity<ActivityMoreBinding> implements View.OnClickListener {

    /**
     * Used by the Twitter, help and feedback actions; set through MoreActivityMembersInjector.
     */
    @Inject
    IntentRouter navigator;
    /**
     * Read on each resume to choose between the user's name and the login prompt.
     */
    @Inject
    ChatState session;
    /**
     * Supplies the login label's text color in getAvatarView.
     */
    @Inject
    ThemeColors resources;

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The view fields below are null until onAfterBindings copies them from the binding, so
     * nothing may touch them earlier.
     */
    private TextView notificationBadge;
    private TextView twitterText;
    private TextView conferenceText;
    private TextView aboutText;
    private LinearLayout infoContainer;
    private MMaterialOutlineButton ticketsButton;
    private TextView userName;
    private TextView loginLabel;
    private AvatarView avatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view fields must already be assigned when super.onCreate returns, because the lines
        // below read them straight away.
        super.onCreate(savedInstanceState);

        // set about view
        aboutText.setText(HtmlFormatter.format(prefs.getSettings().getAboutTitle(), getString(R.string.about_event)));

        // The tickets button stays visible if either registration or ticket sale is enabled, and
        // is hidden only when both are off.
        ticketsButton.setVisibility(prefs.getSettings().isRegistrationEnabled() || prefs.getSettings().isTicketSaleEnabled() ? View.VISIBLE : View.GONE);

        showTwitterInfo();
        showConferenceInfo();
        addInfoItems();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getAvatarView runs on every resume, so a login or logout done on another screen shows up
        // when the user comes back.
        bindUserAvatar(getAvatarView());
    }

    @Override
    protected boolean shouldHideNavigation() {
        return false;
    }


    @Override
    protected void initViews() {
        // Fills navigator, session and resources, which must happen before any click handler or
        // getAvatarView uses them.
        getAppComponent().moreComponentFactory().create()
            .inject(this);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_more;
    }


    @Override
    public void onAfterBindings() {
        userName = binding.userName;
        loginLabel = binding.loginLabel;

        avatar = binding.header.avatar;
        ticketsButton = binding.content.ticketsButton;
        notificationBadge = binding.notificationBadge;
        twitterText = binding.content.twitterText;
        aboutText = binding.content.aboutText;
        conferenceText = binding.content.conferenceText;
        infoContainer = binding.content.infoContainer;

        // Each listener below only forwards to a named action method, so an action can also be
        // called without a click.
        binding.notificationsButton.setOnClickListener(v -> onNotificationClick(v));

        twitterText.setOnClickListener(v -> onTwitterClick(v));

        binding.content.termsButton.setOnClickListener(v -> onTermsClick(v));

        binding.content.privacyButton.setOnClickListener(v -> onPrivacyClick(v));

        binding.content.helpButton.setOnClickListener(v -> onHelpClick(v));

        binding.content.rateButton.setOnClickListener(v -> onRateClick(v));

        binding.content.shareButton.setOnClickListener(v -> onShareClick(v));

        binding.feedbackButton.setOnClickListener(v -> onFeedbackClick(v));

        binding.content.aboutButton.setOnClickListener(v -> onAboutClick(v));

        conferenceText.setOnClickListener(v -> onInfoClick(v));

        binding.content.contactButton.setOnClickListener(v -> onContactClick(v));

        // Tapping the avatar opens feedback, which is the same support email as the help and
        // feedback buttons.
        binding.header.avatar.setOnClickListener(v -> onAvatarClick(v));
    }

    private void onNotificationClick(View v) {
        openNotifications();
    }

    private void onTwitterClick(View v) {
        openTwitter();
    }

    private void onContactClick(View v) {
        showContactDialog();
    }

    private void onAvatarClick(View view) {
        openFeedback();
    }

    private void onTermsClick(View v) {
        openTerms();
    }

    private void onPrivacyClick(View v) {
        openPrivacyPolicy();
    }

    private void onHelpClick(View v) {
        openHelp();
    }

    private void onRateClick(View v) {
        rateApp();
    }

    private void onShareClick(View v) {
        shareApp();
    }

    private void onFeedbackClick(View v) {
        openFeedback();
    }

    private void onAboutClick(View v) {
        openAbout();
    }

    private void onInfoClick(View v) {
        openInfo();
    }

    void openNotifications() {
        startActivity(new Intent(this, NotificationActivity.class));
        // The badge is hidden as soon as the notifications screen is launched, without reading the
        // stored count; updateBadge shows it again if the count is non-zero.
        notificationBadge.setVisibility(View.GONE);
    }

    void openTwitter() {
        navigator.openTwitter(this, prefs.getSettings().getTwitterSettings().getHashtag());
    }

    void openPrivacyPolicy() {
        dialogUtil.openUrl(this, "https://www.vendor.example/uploads/privacy-policy.pdf");
    }

    void openTerms() {
        // Shows the terms text read from a raw resource bundled with the app, not fetched from the
        // network.
        showPreviewDialog(getString(R.string.terms), MyApplication.readRawResource(R.raw.terms, this));
    }

    void openAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    void openHelp() {
        navigator.sendSupportEmail(this);
    }

    void openFeedback() {
        navigator.sendSupportEmail(this);
    }

    void rateApp() {
        // Tries the store app through the market scheme first; if no installed app handles that
        // URI, startActivity throws ActivityNotFoundException and the web store page for the same
        // package is opened instead.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivity(intent);
        }
    }

    void shareApp() {
        // The share text is the share_app_title string followed directly by the store URL for this
        // package, with no separator added here.
        String subject = getString(R.string.share_app_title) + "http://play.google.com/store/apps/details?id=" + getPackageName();
        // The chooser title is the share_app_via format string filled in with the app name.
        String title = getString(R.string.share_app_via, getString(R.string.app_name));
        ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")
                .setChooserTitle(title)
                .setText(subject)
                .startChooser();
    }

    void openInfo() {
        startActivity(new Intent(this, InfoActivity.class));
    }

    public void shakeBadge() {
        // Plays the shake animation once on the badge without changing its visibility or count.
        notificationBadge.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    void showContactDialog() {
        ContactDialog dialog = new ContactDialog();
        dialog.show(getSupportFragmentManager(), "contact_dialog");
    }

    @Override
    public void updateBadge() {
        // For example, 3 stored notifications make the badge visible with the text "3", and 0
        // hides it.
        int count = prefs.getNotificationSet().size();

        notificationBadge.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        String text = count + "";
        notificationBadge.setText(text);
    }

    private void showTwitterInfo() {
        PageItem info = prefs.getSettings().getMoreSettings().getMoreTwitterSettings();
        // Visibility is set before the null check, so a row left over from an earlier state is
        // hidden when the settings have no Twitter entry.
        twitterText.setVisibility(info != null ? View.VISIBLE : View.GONE);

        if (info == null) return;

        PropertySettings propertySettings = info.getProperties();
        twitterText.setText(HtmlFormatter.format(propertySettings.getTitle(), ""));
    }

    private void showConferenceInfo() {
        PageItem info = prefs.getSettings().getMoreSettings().getMoreConferenceInfo();
        // Same pattern as showTwitterInfo: the conference row is hidden when no conference info is
        // configured.
        conferenceText.setVisibility(info != null ? View.VISIBLE : View.GONE);

        if (info == null) return;

        PropertySettings propertySettings = info.getProperties();
        conferenceText.setText(HtmlFormatter.format(propertySettings.getTitle(), ""));
    }

    private void addInfoItems() {
        // Only items whose type is exactly "info" get a row; items of any other type are skipped.
        // Rows are appended in list order.
        for (PageItem item : prefs.getSettings().getMoreSettings().getItems()) {
            if (item.getType().equals("info")) {
                PropertySettings propertySettings = item.getProperties();
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.more_event_item, null);
                // The tag carries the item's properties so the shared onClick can find which item
                // was tapped.
                textView.setTag(propertySettings);
                textView.setText(propertySettings.getTitle());
                textView.setOnClickListener(this);
                infoContainer.addView(textView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The instanceof check also rejects a null tag, so clicks from views without
        // PropertySettings attached are ignored.
        if (v != null &&
                v.getTag() instanceof PropertySettings) {
            PropertySettings propertySettings = (PropertySettings) v.getTag();
            if (propertySettings != null && propertySettings.getTitle() != null) {
                // A preview opens only when the item has a title; the description may be null and
                // is passed through as it is.
                showPreviewDialog(propertySettings.getTitle(), propertySettings.getDescription());
            }
        }
    }

    @Override
    public AvatarView getAvatarView() {
        // Besides returning the avatar, this refreshes the header text: the user's name when
        // logged in, otherwise the login string, with the label shown only for a logged-in
        // session.
        userName.setText(session.isLoggedIn() ? session.getUserName() : getString(R.string.login));
        loginLabel.setTextColor(resources.primaryOr(R.color.colorPrimary));
        loginLabel.setVisibility(session.isLoggedIn() ? View.VISIBLE : View.GONE);
        return avatar;
    }
}
