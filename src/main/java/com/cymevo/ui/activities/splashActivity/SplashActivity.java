/*
 * Runs the splash screen, which either syncs conference data or sends the user on to the next
 * screen. onCreate picks one of two paths. With an "init_data" extra, it takes the conference id
 * from the intent and asks for storage permission first. Without it, it reads the stored id and
 * starts the presenter right away. The presenter is injected in initViews and drives the screen
 * back through the SplashView methods: progress display, starting the download or update service,
 * error dialogs and navigation. SplashPermissionHelper reports permission outcomes through the
 * package-private callback methods. The double-press back exit keeps its flag on the presenter.
 */
package com.cymevo.ui.activities.splashActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.banner.DownloadProgressNotifier;
import app.banner.PermissionDialogs;
import app.base.BaseActivity;

import com.cymevo.apiUtil.DownloadDataService;
import com.cymevo.apiUtil.UpdateDataService;
import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.landingHome.LandingActivity;
import com.cymevo.ui.activities.termsAppActivity.TermsAppActivity;
import com.google.android.material.snackbar.Snackbar;

import io.navus.timm2021.R;

import javax.inject.Inject;

import permissions.dispatcher.PermissionRequest;

import splash.SplashPresenter;
import splash.SplashView;

import modules.SplashActivityModule;

import databinding.ActivitySplashBinding;

public class SplashActivity extends BaseActivity<ActivitySplashBinding> implements SplashView {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private Integer conferenceId;

    @Inject
    SplashPresenter presenter;
    @Inject
    PermissionDialogs permissionDialogFactory;
    @Inject
    DownloadProgressNotifier downloadProgressNotifier;

    private androidx.appcompat.app.AlertDialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // progressBar, swipeRefreshLayout and presenter are only assigned in onAfterBindings and
        // initViews, so both must have run by the time super.onCreate returns, or these lines fail
        // on a null reference.
        progressBar.setIndeterminate(true);
        styleRefreshLayout(swipeRefreshLayout);
        if (getIntent().hasExtra("init_data")) {
            // A missing "conference_id" extra yields 0. This value is also the fallback that
            // startDataDownload uses.
            conferenceId = getIntent().getIntExtra("conference_id", 0);
            checkStoragePermission();
        } else {
            conferenceId = prefs.getConferenceId();
            // This path skips the permission request entirely; the permission path reaches the
            // presenter later through onStoragePermissionGranted.
            presenter.start();
        }

    }

    @Override
    protected void onDestroy() {
        // The check keeps teardown from failing if injection never happened.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SplashPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onStop() {
        // The dialog belongs to this window, so it is closed before the activity stops rather than
        // left attached.
        if (permissionDialog != null && permissionDialog.isShowing())
            permissionDialog.dismiss();
        super.onStop();
    }

    @Override
    protected void onAfterBindings() {
        swipeRefreshLayout = binding.swipeRefreshLayout;
        progressBar = binding.progressBar;
        progressText = binding.progressText;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }


    @Override
    protected void initViews() {
        // Fills the three @Inject fields, including the presenter that onCreate, onBackPressed and
        // the permission callbacks all dereference.
        getAppComponent().splashComponentFactory()
                .create(new SplashActivityModule(this))
                .inject(this);
    }

    /* ---------------- View interface ---------------- */

    @Override
    public void checkStoragePermission() {
        SplashPermissionHelper.requestStoragePermission(this);
    }

    @Override
    public void navigateAfterSync() {
        // Accepted terms lead to HomeActivity with "back_disabled" set. Otherwise the terms screen
        // opens first.
        if (prefs.getTermsAccepted()) {
            startActivity(new Intent(this, HomeActivity.class).putExtra("back_disabled", true));
        } else {
            startTermsActivity();
        }
        finish();
    }

    @Override
    public void startTermsActivity() {
        startActivity(new Intent(this, TermsAppActivity.class));
        finish();
    }

    @Override
    public void openTerms() {
        startActivity(new Intent(this, TermsAppActivity.class));
        finish();
    }

    @Override
    public void openLanding() {
        startActivity(new Intent(this, LandingActivity.class));
        // The splash stays alive for 500 ms after LandingActivity is started, and only then
        // finishes.
        new Handler().postDelayed(this::finish, 500);
    }

    @Override
    public void showNoInternetAndOpenHome() {
        startActivity(new Intent(this, HomeActivity.class).putExtra("message", getString(R.string.internet_error)));
        finish();
    }

    @Override
    public void showNoInternetFirstDialog() {
        // Dismissing the dialog closes the splash screen without navigating anywhere.
        dialogUtil.showMessage(this, getString(R.string.error), getString(R.string.internet_error_first),
                (dialog, which) -> onNoInternetDialogDismissed(dialog, which));
    }

    @Override
    public void showError(String message) {
        dialogUtil.showMessage(this, getString(R.string.error), message, (dialog, which) -> onErrorDialogDismissed(dialog, which));
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // View.post queues the change on the UI thread's message queue, so the presenter may call
        // this from any thread.
        swipeRefreshLayout.post(() -> showLoading(refreshing));
    }

    @Override
    public void showDownloadProgress(Integer progress) {
        // "%%" is the format escape for a literal percent sign. For progress 42 the result is the
        // resource text with 42 filled in, followed by "%". The same string goes to the on-screen
        // label and to the notifier.
        String progressFormatted = String.format("%s%%", getString(R.string.downloaded_progress, progress));
        // The bar switches from the spinner to a determinate bar on the first progress report.
        // showPreparingData switches it back.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
        progressText.setText(progressFormatted);
        downloadProgressNotifier.notifyProgress(progress, progressFormatted, 1);
    }

    @Override
    public void showPreparingData() {
        progressBar.setIndeterminate(true);
        progressText.setText(R.string.preparing_data);
    }

    @Override
    public void startDataDownload() {
        Intent intent = new Intent(this, DownloadDataService.class);
        // An intent extra takes precedence; otherwise the id chosen in onCreate is sent.
        intent.putExtra("conference_id", getIntent().getIntExtra("conference_id", conferenceId));
        startService(intent);
    }

    @Override
    public void startDataUpdate() {
        Intent intent = new Intent(this, UpdateDataService.class);
        intent.putExtra("caller", "splash");
        startService(intent);
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // If a second back press comes within 3000 ms of the first, it opens the launcher home
        // screen and finishAffinity closes every activity in this task. A single press only arms
        // the flag and shows a hint.
        if (presenter.isExitPending()) {
            launchHomeScreen();
            finishAffinity();
        } else {
            presenter.setExitPending(true);
            Snackbar.make(progressText, getString(R.string.exit_back), Snackbar.LENGTH_SHORT).show();
            scheduleExitReset();
        }
    }

    /* ---------------- SplashPermissionHelper callback methods ---------------- */

    void finishOnPermissionDenied() {
        // Called by SplashPermissionHelper when storage permission is refused or its rationale is
        // cancelled.
        finish();
    }

    void showPermissionRationale(PermissionRequest request) {
        // The dialog is kept in a field so that onStop can dismiss it. The request object lets the
        // dialog retry or cancel the permission request.
        permissionDialog = permissionDialogFactory.createPermissionSetupDialog(this, request,
                getString(R.string.permission_storage), false);
    }

    void onStoragePermissionGranted() {
        presenter.onPermissionGranted();
    }

    void showPermissionDeniedDialog() {
        permissionDialog = permissionDialogFactory.createPermissionDialog(this,
                getString(R.string.permission_storage));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    private void launchHomeScreen() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        // CATEGORY_HOME with ACTION_MAIN resolves to the device launcher, so the user leaves the
        // app rather than landing on another screen of it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private void resetExitPending() {
        presenter.setExitPending(false);
    }

    private void onErrorDialogDismissed(DialogInterface dialog, int which) {
        finish();
    }

    private void onNoInternetDialogDismissed(DialogInterface dialog, int which) {
        finish();
    }

    private void showLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressText.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void scheduleExitReset() {
        // Disarms the double-press exit 3 s after the first press; a later press starts the cycle
        // again.
        new Handler().postDelayed(this::resetExitPending, 3000);
    }

}
