/*
 * Shows the user's account screen: a header with avatar and name read from the injected session, a
 * list of items that open dialogs or other activities, and a sign-out action. Injection runs in
 * initViews through an account component, and onAfterBindings caches views from the binding that
 * onCreate, onResume and the callbacks then use. A profile edit flows through updateProfile to the
 * presenter, which answers through setLoading, showMessage, onError or onApiError. Open dialogs
 * are found by the fragment tags they were shown with, so those tags must match in every lookup;
 * this lets them be locked during a request and then unlocked, closed or refreshed.
 */
package com.cymevo.ui.activities.profileActivity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.base.BaseActivity;

import app.data.ChatState;

import com.cymevo.models.apiPostModels.UserPost;
import com.cymevo.roomDatabase.models.Country;
import com.cymevo.ui.activities.myEventsActivity.MyEventsActivity;
import com.cymevo.ui.activities.myNotesActivity.MyNotesActivity;
import com.cymevo.ui.activities.myTimelineActivity.MyTimelineActivity;
import com.cymevo.ui.customViews.AccountItemLayout;
import com.cymevo.ui.customViews.AvatarView;
import com.cymevo.ui.customViews.NestedScrollViewFixed;
import com.cymevo.utils.DateFormatter;
import com.google.android.material.snackbar.Snackbar;

import account.AccountPresenter;
import account.AccountView;

import api.ApiError;

import io.navus.timm2021.R;

import javax.inject.Inject;

import profile.ProfileDialog;

import rooms.RoomIdResolver;

import app.banner.MaterialFileManager;
import app.banner.PermissionDialogs;
import app.banner.ThemeColors;

import databinding.ActivityProfileBinding;

import password.PasswordDialog;
import dialogs.BaseDialog;
import accountsdialog.AccountsDialog;
import linkedaccount.LinkedAccountDialog;
import notifications.NotificationSettingsDialog;
import di.AccountModule;

public class AccountActivity extends BaseActivity<ActivityProfileBinding> implements AccountView, ProfileDialog.Listener,
        DateFormatter, AccountsDialog.Listener {

    /**
     * The six injected fields are package-visible so the members injector in this package can
     * assign them directly; each is null until initViews runs the injection.
     */
    @Inject RoomIdResolver sessionHelper;
    @Inject ThemeColors navigator;
    @Inject MaterialFileManager coordinator;
    @Inject PermissionDialogs router;
    @Inject AccountPresenter accountPresenter;
    @Inject ChatState userSession;
    /**
     * View references are cached from the binding in onAfterBindings and are null before that
     * call.
     */
    private AvatarView avatarView;
    private TextView nameText;
    private ProgressDialog progressDialog;
    private AccountItemLayout linkedAccountsItem;
    private AccountItemLayout passwordItem;
    private AccountItemLayout chatItem;
    private NestedScrollViewFixed scrollView;
    private AppCompatTextView appInfoText;

    /**
     * Finds the profile and password dialogs by tag and toggles their inputs; a dialog that is not
     * currently added gives null and is skipped. It is called with false when an update starts and
     * with true when a request fails.
     */
    private void setDialogsEnabled(boolean enabled) {
        BaseDialog profileDialog = (BaseDialog) getSupportFragmentManager().findFragmentByTag("profile_dialog");
        BaseDialog passwordDialog = (BaseDialog) getSupportFragmentManager().findFragmentByTag("password_dialog");

        if (profileDialog != null)
            ((ProfileDialog) profileDialog).setFieldsEnabled(enabled);
        if (passwordDialog != null)
            ((PasswordDialog) passwordDialog).setInputsEnabled(enabled);
    }

    private void onSignOutClicked(View view) {
        showSignOutDialog();
    }

    /**
     * Has the dialog click callback's signature so showSignOutDialog can pass it straight through;
     * the index is ignored. It calls clearAll on the resolver and preserveAndReset on prefs before
     * asking the presenter to log out.
     */
    private void signOut(DialogInterface dialog, int which) {
        sessionHelper.clearAll();
        prefs.preserveAndReset();
        accountPresenter.logout();
    }
    
    @Override protected int getLayoutId() {return R.layout.activity_profile;}

    @Override protected boolean shouldHideNavigation() {return true;}

    /**
     * Reads the name and image from the session on every call, so a change made in a dialog shows
     * on resume or after showMessage.
     */
    private void refreshProfile() {
        avatarView.setData(userSession.getUserName(), userSession.getUserImage());
        nameText.setText(userSession.getUserName());
    }

    /**
     * When the presenter reports a message, it shows a short snackbar anchored to the avatar and
     * redraws the header. It then closes the profile, password and linked-account dialogs, while
     * the accounts dialog is kept open and only has its list refreshed. A dialog that is not open
     * comes back null from its tag lookup and is skipped.
     */
    @Override
    public void showMessage(String message) {
        Snackbar.make(binding.content.avatar, message, Snackbar.LENGTH_SHORT).show();
        refreshProfile();
        BaseDialog profileDialog = (BaseDialog) getSupportFragmentManager().findFragmentByTag("profile_dialog");
        PasswordDialog passwordDialog = (PasswordDialog) getSupportFragmentManager().findFragmentByTag("password_dialog");
        AccountsDialog accountsDialog = (AccountsDialog) getSupportFragmentManager().findFragmentByTag("accounts_dialog");
        LinkedAccountDialog linkedAccountDialog = (LinkedAccountDialog) getSupportFragmentManager().findFragmentByTag("linked_account_dialog");
        if (profileDialog != null)
            profileDialog.dismiss();
        if (passwordDialog != null)
            passwordDialog.dismiss();
        if (linkedAccountDialog != null)
            linkedAccountDialog.dismiss();
        if (linkedAccountDialog != null)
            linkedAccountDialog.dismiss();
        if (accountsDialog != null)
        accountsDialog.refreshAccounts();
    }

    /**
     * Only the positive button gets a handler, so cancelling just closes the confirmation without
     * signing out.
     */
    public void showSignOutDialog() {
        dialogUtil.showConfirmDialog(this, R.string.sign_out_info, R.string.sign_out, R.string.yes, R.string.cancel
            , (dialog, which) ->  {
                signOut(dialog, which);
            }, null, true);
    }

    /**
     * After the base class handles the failure, it unlocks the dialog inputs that updateProfile or
     * setLoading(true) disabled, so the user can retry.
     */
    @Override
    public void onError(Throwable throwable) {
        super.onError(throwable);
        setDialogsEnabled(true);
    }

    /**
     * Same unlock as onError, for failures the API reports.
     */
    @Override
    public void onApiError(ApiError apiError) {
        super.onApiError(apiError);
        setDialogsEnabled(true);
    }

    /**
     * With true it shows a progress dialog and locks any open profile or password dialog. With
     * false it only dismisses the progress dialog; the inputs stay locked because showMessage
     * closes those dialogs and the error callbacks unlock them. The null and isShowing checks
     * cover a progress dialog that was never created or is already closed.
     */
    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            progressDialog = dialogUtil.showProgressDialog(getContext(), getString(R.string.updating_user));
            setDialogsEnabled(false);
        } else {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything below relies on the view fields that onAfterBindings assigns, so those must
        // be set by the time super.onCreate returns.
        super.onCreate(savedInstanceState);
        nameText.setClickable(false);
        avatarView.setClickable(false);
        scrollView.setAnimationListener(this);
        // The info string gets the literals "1.0" and 1, the stored data version, and the last
        // download time passed through formatToFullDate.
        appInfoText.setText(getString(R.string.app_info, "1.0", 1, prefs.getDataVersion(),
                formatToFullDate(prefs.getLastDownloadTime())));
        // The chat item is hidden in every case; disableChat is also called when the event
        // settings report no chat.
        chatItem.setVisibility(View.GONE);
        if (!prefs.getSettings().eventHasChat()) {
            chatItem.disableChat();
         }

        // Opened from the landing screen: hide the accounts and password items
        if (!getIntent().hasExtra("landing"))
            return;
        linkedAccountsItem.setVisibility(View.GONE);
        passwordItem.setVisibility(View.GONE);
    }

    /**
     * Dispatches on the clicked view's id; a null view or an unlisted id does nothing. The tags
     * passed to show here are the ones setDialogsEnabled and showMessage search for, so renaming a
     * tag means changing it in those places too. The two MyEventsActivity cases differ only in the
     * "type" extra.
     */
    public void onItemClicked(View view) {
        if (view == null)
            return;
        int id = view.getId();
        switch (id) {
            case R.id.profile:
                new ProfileDialog().show(getSupportFragmentManager(), "profile_dialog");
                break;
            case R.id.my_events:
                startActivity(new Intent(this, MyEventsActivity.class).putExtra("type", "user"));
                break;
            case R.id.organized_by_me:
                startActivity(new Intent(this, MyEventsActivity.class).putExtra("type", "organization"));
                break;
            case R.id.create_event:
                dialogUtil.openUrl(this, "https://config.eventapp.example");
                break;
            case R.id.favorites:
                startActivity(new Intent(this, MyTimelineActivity.class));
                break;
            case R.id.notes:
                startActivity(new Intent(this, MyNotesActivity.class));
                break;
            case R.id.notifications:
                new NotificationSettingsDialog().show(getSupportFragmentManager(), "settings_dialog");
                break;
            case R.id.recommendations:
                showPreviewDialog(getString(R.string.ai_recommendations), getString(R.string.recommnedations_info));
                break;
            case R.id.chat:
                dialogUtil.showMessage(AccountActivity.this, getString(R.string.info), getString(R.string.coming_soon), null);
                break;
            case R.id.accounts:
                new AccountsDialog().show(getSupportFragmentManager(), "accounts_dialog");
                break;
            case R.id.password:
                new PasswordDialog().show(getSupportFragmentManager(), "password_dialog");
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshProfile();
    }

    /**
     * Caches the content views that the rest of the class uses. It also wires sign-out through
     * onSignOutClicked, which asks for confirmation before anything is cleared.
     */
    @Override
    protected void onAfterBindings() {
        ActivityProfileBinding b = binding;
        avatarView = b.content.avatar;
        nameText = b.content.name;
        linkedAccountsItem = b.content.linkedAccounts;
        passwordItem = b.content.password;
        chatItem = b.content.chat;
        scrollView = b.content.scrollView;
        appInfoText = b.content.appInfo;

        b.content.signOut.setOnClickListener(this::onSignOutClicked);
    }

    @Override
    protected void initViews() {
        // Builds the account subcomponent with a module that holds this activity, then injects the
        // fields above; accountPresenter and userSession are unusable before this.
        getAppComponent().accountComponentFactory().create(new AccountModule(this)).inject(this);
    }

    @Override
    public void showLinkedAccountDialog(String method) {
        // Uses the tag that showMessage looks up, so a successful update closes this dialog.
        LinkedAccountDialog.newInstance(method)
                .show(getSupportFragmentManager(), "linked_account_dialog");
    }

    @Override
    public void updateProfile(UserPost user, Country country) {
        // Locks the dialogs right after handing off the request; they stay locked until
        // showMessage closes them or an error callback unlocks them.
        accountPresenter.updateUser(user, country);
        setDialogsEnabled(false);
    }
}
