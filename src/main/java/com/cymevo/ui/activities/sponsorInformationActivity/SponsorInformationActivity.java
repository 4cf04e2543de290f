/*
 * Shows one sponsor's detail page. The Sponsor comes from the "exhibitor" extra or from saved
 * state and is handed to the injected presenter. The presenter calls back through
 * SponsorInformationView to fill in the title, logo, contact fields, subtitle, description and map
 * button, and to open the website, the map or a call. Check-in runs in a chain: a chip tap goes to
 * SponsorPermissionHelper for the camera, then to ScannerActivity under request code 2134. The
 * returned "badge" goes to presenter.checkIn, and updateCheckInState then reads the set of
 * accessed sponsor ids from prefs. One particular sponsor id also gets a login and acceptance
 * gate.
 */
package com.cymevo.ui.activities.sponsorInformationActivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.banner.GlideAccessor;
import app.banner.HtmlFormatter;
import app.banner.HtmlImageGetter;
import app.banner.IntentRouter;
import app.banner.LinkMovementHelper;
import app.banner.PermissionDialogs;
import app.base.BaseActivity;

import com.cymevo.MyApplication;
import com.cymevo.roomDatabase.models.Location;
import com.cymevo.roomDatabase.models.Sponsor;
import com.cymevo.ui.activities.googleMap.MapsActivity;
import com.cymevo.ui.activities.scannerActivity.ScannerActivity;
import com.cymevo.ui.customViews.MChip;
import com.cymevo.ui.customViews.MMaterialButton;
import com.cymevo.ui.customViews.MTextView;
import com.cymevo.ui.customViews.NestedScrollViewFixed;
import com.google.android.material.snackbar.Snackbar;

import io.navus.timm2021.R;

import permissions.dispatcher.PermissionRequest;

import sponsorInformation.SponsorInformationPresenter;
import sponsorInformation.SponsorInformationView;

import modules.SponsorInformationModule;

import databinding.ActivityExhibitorInformationBinding;

public class SponsorInformationActivity extends BaseActivity<ActivityExhibitorInformationBinding> implements
        SponsorInformationView, DialogInterface.OnDismissListener {

    private TextView nameText;
    private TextView descriptionText;
    private ImageView logoImage;
    private TextView boothText;
    private TextView subtitleText;
    private MMaterialButton mapButton;
    private NestedScrollViewFixed scrollView;
    private MTextView phoneText;
    private MTextView websiteText;
    private MTextView emailText;
    private MTextView twitterText;
    private MTextView instagramText;
    private MChip checkInChip;

    private Sponsor sponsor;
    private androidx.appcompat.app.AlertDialog permissionDialog;
    private ProgressDialog progressDialog;

    /**
     * These three fields are set by SponsorInformationMembersInjector. They are package-private so
     * the injector can write them.
     */
    SponsorInformationPresenter presenter;
    IntentRouter locationNavigator;
    PermissionDialogs permissionDialogFactory;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_exhibitor_information;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // savedInstanceState is read only when there is no intent. It uses the same
            // "exhibitor" key that onSaveInstanceState writes.
            sponsor = (Sponsor) getIntent().getSerializableExtra("exhibitor");
        } else {
            sponsor = (Sponsor) savedInstanceState.getSerializable("exhibitor");
        }
        // Runs before the presenter gets the sponsor; sponsor must be non-null from here on, since
        // every later line dereferences it.
        showHcpDialogIfNeeded();
        presenter.setSponsor(sponsor);
        // The scroll view receives this activity as its listener. Every onDismiss call re-runs the
        // gate check.
        scrollView.setAnimationListener(this);
        checkInChip.setVisibility(sponsor.getAllowCheckIn() ? View.VISIBLE : View.GONE);
        // The chip's initial state comes from stored preferences, not from the sponsor object.
        updateCheckInState();
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        super.onDestroy();
        MyApplication.onActivityDestroyed(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        showHcpDialogIfNeeded();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SponsorPermissionHelper.handleCameraPermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Storing the sponsor lets the detail page be rebuilt from the bundle.
        outState.putSerializable("exhibitor", sponsor);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onAfterBindings() {
        nameText = binding.content.nameText;
        descriptionText = binding.content.descriptionText;
        logoImage = binding.content.logoImage;
        boothText = binding.content.boothText;
        subtitleText = binding.content.subtitleText;
        mapButton = binding.content.mapButton;
        scrollView = binding.content.scrollView;
        phoneText = binding.content.phoneText;
        websiteText = binding.content.websiteText;
        emailText = binding.content.emailText;
        twitterText = binding.content.twitterText;
        instagramText = binding.content.instagramText;
        checkInChip = binding.content.checkInChip;

        // Website, Twitter and Instagram taps go straight to the presenter. Phone, map and
        // check-in taps first pass through local checks or dialogs.
        checkInChip.setOnClickListener(v -> onCheckInClicked(v));
        phoneText.setOnClickListener(v -> onPhoneClicked(v));
        mapButton.setOnClickListener(v -> onMapClicked(v));
        websiteText.setOnClickListener(v -> presenter.openWebsite());
        twitterText.setOnClickListener(v -> presenter.openTwitter());
        instagramText.setOnClickListener(v -> presenter.openInstagram());
    }

    @Override
    protected void initViews() {
        getAppComponent().sponsorInformationComponentFactory()
                .create(new SponsorInformationModule(this))
                .inject(this);
    }

    private void showHcpDialogIfNeeded() {
        // The gate applies only to the sponsor with this exact id; for any other sponsor the
        // method returns at once.
        if (sponsor.getId() != 154065) {
            return;
        }
        if (!userRepository.isLoggedIn()) {
            // A logged-out user sees the login dialog, and its button closes this screen.
            dialogUtil.showLoginRequiredDialog(this, locationNavigator,
                    (dialog, which) -> onCheckInDialogDismissed(dialog, which));
            return;
        }

        // A stored acceptance skips the dialog. Otherwise, accepting tells the presenter and
        // declining closes the screen.
        if (prefs.getHealthcareAccepted()) {
            return;
        }

        dialogUtil.createConfirmDialog(this, R.string.hcp_title,
                HtmlFormatter.fromHtml(getString(R.string.hcp_text)),
                (dialog, which) -> onHcpAccepted(dialog, which),
                (dialog, which) -> onHcpDeclined(dialog, which)).show();
    }

    /* ---------------- View interface ---------------- */

    @Override
    public void showTitle(String title) {
        nameText.setText(title);
    }

    @Override
    public void loadLogo(String logo) {
        // The sponsor icon shows as a placeholder while the logo loads and stays if loading fails.
        // dontAnimate avoids a fade when the image arrives.
        GlideAccessor.glideForFragment(this).load(logo).placeholder(ContextCompat.getDrawable(this, R.drawable.ic_exhibitors)).dontAnimate().into(logoImage);
    }

    @Override
    public void showPhone(String phone) {
        // All contact rows follow the same pattern: made visible, filled in, then given branded
        // coloring. A row the presenter never fills stays in its layout state.
        phoneText.setVisibility(View.VISIBLE);
        phoneText.setText(phone);
        phoneText.setBrandedColor(true);
    }

    @Override
    public void showWebsite(String website) {
        websiteText.setVisibility(View.VISIBLE);
        websiteText.setText(website);
        websiteText.setBrandedColor(true);
    }

    @Override
    public void showEmail(String email) {
        emailText.setVisibility(View.VISIBLE);
        emailText.setText(email);
        emailText.setBrandedColor(true);
    }

    @Override
    public void showInstagram(String instagram) {
        instagramText.setVisibility(View.VISIBLE);
        instagramText.setText(instagram);
        instagramText.setBrandedColor(true);
    }

    @Override
    public void showTwitter(String twitter) {
        twitterText.setVisibility(View.VISIBLE);
        twitterText.setText(twitter);
        twitterText.setBrandedColor(true);
    }

    @Override
    public void showAddress(String companyAddress) {
        boothText.setVisibility(View.VISIBLE);
        boothText.setText(companyAddress);
    }

    @Override
    public void showSubtitle(String title, String subtitleColor) {
        subtitleText.setVisibility(View.VISIBLE);
        subtitleText.setText(title);
        // A non-empty color must be a string Color.parseColor accepts, such as "#1A2B3C"; an
        // unparseable value makes it throw IllegalArgumentException. An empty or null value falls
        // back to colorPrimaryDark.
        subtitleText.setTextColor(!TextUtils.isEmpty(subtitleColor) ? Color.parseColor(subtitleColor) :
                ContextCompat.getColor(this, R.color.colorPrimaryDark));
    }

    @Override
    public void showDescription(String companyDescription) {
        // Empty or null text is set unchanged. Non-empty text is parsed as HTML, with images
        // loaded through a getter bound to this TextView.
        descriptionText.setText(!TextUtils.isEmpty(companyDescription) ? Html.fromHtml(companyDescription,
                new HtmlImageGetter(descriptionText), null) : companyDescription);
        // Without this movement method, links in the parsed HTML would not respond to taps.
        descriptionText.setMovementMethod(LinkMovementHelper.getInstance(this));
    }

    @Override
    public void onLocationSelected(Location location) {
        locationNavigator.openMap(location, this);
    }

    @Override
    public void openWebsite(String url) {
        if (!url.contains("http")) {
            url = "http://" + url;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void openMapScreen(Location location, String exhibitor, String exhibitorBooth) {
        startActivity(new Intent(this, MapsActivity.class).putExtra("location", location).putExtra("exhibitor", exhibitor).putExtra("exhibitor_booth",
                exhibitorBooth));
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void showCheckInProgress(Boolean visible) {
        // The Boolean is unboxed here, so a null argument throws.
        if (visible) {
            // The dialog is kept so that a later call with false can dismiss it.
            progressDialog = dialogUtil.showProgressDialog(this, getString(R.string.checking_in));
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void showCheckInSuccess() {
        Snackbar.make(nameText, getString(R.string.check_success), Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void updateCheckInState() {
        // A sponsor counts as checked in when its id is in the stored accessed collection. The
        // chip is then disabled, so the same sponsor cannot be checked in again.
        boolean checked = prefs.getAccessed().contains(sponsor.getId());
        checkInChip.setChecked(checked);
        checkInChip.setEnabled(!checked);
        checkInChip.setText(checked ? R.string.checked : R.string.check_in);
    }

    @Override
    public void showMapButton() {
        // The same maps setting also guards openMap, so the button stays hidden and inert when
        // maps are off.
        if (!prefs.getSettings().hasMaps()) {
            return;
        }
        mapButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean shouldHideNavigation() {
        return false;
    }

    /* ---------------- SponsorPermissionHelper callback methods ---------------- */

    void openScanner() {
        Intent scanner = new Intent(this, ScannerActivity.class);
        scanner.putExtra("title", getString(R.string.check_in));
        // Request code 2134 is the one onActivityResult matches to pick up the scanned badge.
        startActivityForResult(scanner, 2134);
    }

    void showCameraPermissionDenied() {
        // Shown when the camera permission was refused and no rationale would be shown any more.
        permissionDialog = permissionDialogFactory.createSettingsDialog(this,
                getString(R.string.scanner_permission));
    }

    void showCameraRationale(PermissionRequest request) {
        permissionDialog = permissionDialogFactory.createPermissionSetupDialog(this, request,
                getString(R.string.scanner_permission), false);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    private void onHcpAccepted(DialogInterface dialog, int which) {
        dialog.dismiss();
        presenter.confirmHcp();
    }

    private void onHcpDeclined(DialogInterface dialog, int which) {
        finish();
    }

    private void onCheckInClicked(View v) {
        toggleCheckIn();
    }

    void toggleCheckIn() {
        // The chip's checked state is inverted first. The scanner flow starts only when that
        // change leaves the chip unchecked.
        checkInChip.setChecked(!checkInChip.isChecked());
        if (!checkInChip.isChecked()) {
            SponsorPermissionHelper.launchScannerIfPermitted(this);
        }
    }

    private void onPhoneClicked(View v) {
        showCallConfirmation();
    }

    void showCallConfirmation() {
        dialogUtil.showCallDialog(this, (dialog, which) -> onCallConfirmed(dialog, which));
    }

    private void onCallConfirmed(DialogInterface dialog, int which) {
        presenter.callPhone();
    }

    private void onMapClicked(View v) {
        openMap();
    }

    void openMap() {
        if (!prefs.getSettings().hasMaps()) {
            return;
        }
        presenter.openMap();
    }

    private void onCheckInDialogDismissed(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // All three conditions must hold. Any other result, including a cancelled scan, leaves the
        // check-in state unchanged.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == 2134) {
            presenter.checkIn(data.getStringExtra("badge"));
        }
    }

}
