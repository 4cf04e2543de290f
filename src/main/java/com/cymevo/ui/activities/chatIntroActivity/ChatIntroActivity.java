/*
 * Intro screen for chat: a three-page info pager with an activate button. activateChat uses
 * chatState to choose between asking the user to log in, going straight to the chat home, or
 * asking the presenter to activate. While activation runs, the presenter can show or hide a
 * progress dialog through showLoading. When activation is done, openChatHome replaces this screen.
 * The presenter, router, colors and chat state are public fields filled by the component in
 * initViews.
 */
package com.cymevo.ui.activities.chatIntroActivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.banner.IntentRouter;
import app.banner.ThemeColors;
import app.voting.fragments.ViewPagerAdapter;

import app.data.ChatState;

import com.cymevo.ui.activities.chatHomeActivity.ChatHomeActivity;
import com.google.android.material.tabs.TabLayout;

import app.base.BaseActivity;

import io.navus.timm2021.R;

import chatintro.ChatIntroPresenter;
import chatintro.ChatIntroView;

import modules.ChatIntroModule;

import bindings.ChatIntroBinding;

import fragments.ChatInfoFragment;

public class ChatIntroActivity extends BaseActivity<ChatIntroBinding> implements ChatIntroView {
    private ViewPager viewPager;
    private TabLayout tabLayout;

    public ChatIntroPresenter presenter;

    public IntentRouter permissionHelper;

    public ThemeColors resourceColors;

    public ChatState chatState;
    private ProgressDialog progressDialog;

    private void onActivateClicked(View o) {
        activateChat();
    }

    @Override
    public void showLoading(boolean show) {
        if (show) {
            // A new dialog is created only when none is visible. Returning here keeps it open.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = dialogUtil.showProgressDialog(this, getString(R.string.chat_activation));
                return;
            }
        }

        // A show request while the dialog is already visible also dismisses it.
        if (progressDialog == null || !progressDialog.isShowing()) return;
        progressDialog.dismiss();
    }

    public void activateChat() {
        // The order of checks matters: an inactive chat always leads to the login dialog, even if
        // registration data exists. A registered user skips activation.
        if (!chatState.isActive()) {
            permissionHelper.showLoginDialog(this);
        } else if (chatState.isRegistered()) {
            openChatHome();
        } else {
            presenter.activate();
        }
    }

    @Override
    public void openChatHome() {
        // finish removes the intro, so going back from the chat home does not return here.
        startActivity(new Intent(this, ChatHomeActivity.class).putExtra("back_disabled", false));
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        }

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Three pages, with indices 0 to 2, each told whether chat is already active.
        for (int i = 0; i < 3; i++) {
            adapter.addFragment(ChatInfoFragment.newInstance(i, chatState.isActive()), "");
        }

        tabLayout.setSelectedTabIndicatorColor(resourceColors.primaryOr(R.color.colorPrimary));
        setLayoutEnabled(true);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any non-null item is reported as handled. Only home triggers navigation, and it goes
        // straight to the superclass back handling.
        if (item == null) return false;

        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return true;
    }

    @Override
    public void onAfterBindings() {
        viewPager = binding.content.viewPager;
        tabLayout = binding.content.tabLayout;

        binding.content.activateButton.setOnClickListener(this::onActivateClicked);
    }

    @Override
    protected void initViews() {
        getAppComponent().chatIntro()
                .module(new ChatIntroModule(this))
                .inject(this);
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }
}
