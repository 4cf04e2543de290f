/*
 * Lets the user type or scan a badge code and submit it through the badge presenter, which reports
 * back through the BadgeView methods for input errors, error dialogs and loading. Scanning
 * launches the scanner screen for a result, and the returned code is written into the input field
 * for the user to submit. While loading, the screen's controls are disabled and the swipe-refresh
 * spinner is shown. The presenter is detached in onDestroy.
 */
package com.cymevo.ui.activities.badgeActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;

import app.base.BaseActivity;

import app.banner.BannerController;

import com.cymevo.ui.activities.scannerActivity.ScannerActivity;
import com.cymevo.ui.customViews.MEditText;
import com.cymevo.ui.customViews.MTextInputLayout;

import databinding.ActivityBadgeBinding;

import di.BadgeModule;

import badge.BadgePresenter;

import badge.BadgeView;

import io.navus.timm2021.R;

public class BadgeActivity extends BaseActivity<ActivityBadgeBinding> implements BadgeView  {

    BadgePresenter presenter;
    BannerController bannerLoader;

    private ImageView scanButton;
    private AppCompatButton submitButton;
    private MEditText badgeInput;
    private ImageView topBanner;
    private MTextInputLayout inputLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_badge;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }


    @Override
    protected void onResume() {
        super.onResume();
        bannerLoader.startBannerRotation(this, topBanner, "Top Banner");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        styleRefreshLayout(binding.content.swipeRefresh);
        setLayoutEnabled(true);
    }


    @Override
    protected void onDestroy() {
        // The presenter is only set by injection, so the null check covers a screen destroyed
        // before that happened.
        if (presenter != null){
            presenter.detach();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and results without data are ignored; only request code 2134, the one
        // openScanner uses, fills the input with the "badge" extra.
        if (resultCode == Activity.RESULT_OK && data != null){
            switch (requestCode){
                case 2134:
                    String code = data.getStringExtra("badge");
                    badgeInput.setText(code);
                    break;
            }
        }
    }

    @Override
    protected void initViews() {
        // Injects the dependencies of this screen.
        getAppComponent().badgeComponentFactory().create(new BadgeModule(this)).inject(this);
    }

    @Override
    protected void onAfterBindings() {
        submitButton = binding.content.submitButton;
        badgeInput = binding.content.badgeInput;
        inputLayout = binding.content.badgeInputLayout;
        scanButton = binding.content.scanButton;
        topBanner = binding.topBanner;
        RelativeLayout initLayout = binding.rootLayout;

        submitButton.setOnClickListener(this::onSubmitClicked);
        scanButton.setOnClickListener(this::openScanner);

    }

    private void onSubmitClicked(View view){
        Editable text = badgeInput.getText();
        // A null Editable means there is nothing to submit, so the presenter is not called; an
        // empty string is still passed on.
        if (text == null){
            return;
        }
        presenter.submitBadge(text.toString());
    }

    private void openScanner(View view){
        // The scanned badge comes back in onActivityResult under the same request code.
        startActivityForResult(new Intent(this, ScannerActivity.class), 2134);
    }

    @Override
    public void showInputError(String error) {
        inputLayout.setError(error);
        inputLayout.requestFocus();
    }

    /**
     * Closing the error dialog leaves the screen, so a failed submit does not return the user to
     * the form.
     */
    private void onErrorDismissed(DialogInterface dialog, int i) {
        onBackPressed();
    }

    @Override
    public void showErrorDialog(String error) {
        dialogUtil.showMessage(this, getString(R.string.info), error, this::onErrorDismissed);
    }

    @Override
    public void clearInputError() {
        inputLayout.setError(null);
    }

    @Override
    public void showLoading() {
        setLoading(true);
    }

    private void updateRefreshing(boolean refresh) {
        binding.content.swipeRefresh.setRefreshing(refresh);
    }

    private void setLoading(boolean loading) {
        // While loading, the children of the coordinator layout are disabled, and they are
        // re-enabled when loading ends. The spinner change is posted to the refresh view's queue
        // rather than applied at once. The pull gesture is switched off in both states, so a user
        // pull can never start the spinner.
        setChildrenEnabled(getCoordinatorLayout(), !loading);
        binding.content.swipeRefresh.post(() -> updateRefreshing(loading));
        binding.content.swipeRefresh.setEnabled(false);
    }

    @Override
    public void hideLoading() {
        setLoading(false);
    }

}
