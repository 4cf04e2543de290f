/*
 * Shows the bundled terms text and records acceptance in prefs. SplashActivity is then restarted,
 * so the start-up flow runs again with the flag set.
 */
package com.cymevo.ui.activities.termsAppActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymevo.MyApplication;
import com.cymevo.ui.activities.splashActivity.SplashActivity;

import app.banner.HtmlFormatter;
import app.base.BaseActivity;
import databinding.ActivityDetailBinding;
import io.navus.timm2021.R;

/**
 * The terms of use, to be accepted before the app is used. Accepting goes back to the start.
 */
public class TermsAppActivity extends BaseActivity<ActivityDetailBinding> {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_detail;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }

    @Override
    protected void initViews() {
        getAppComponent().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding.titleText.setText(R.string.terms);
        binding.descriptionText.setText(HtmlFormatter.fromHtml(MyApplication.readRawResource(R.raw.terms, this)));
        binding.actionButton.setText(R.string.accept);
        binding.actionButton.setVisibility(View.VISIBLE);
        binding.actionButton.setOnClickListener(v -> accept());
    }

    private void accept() {
        // The flag is stored before SplashActivity starts, so the splash screen already sees it;
        // finish keeps the terms screen out of the back stack.
        prefs.setTermsAccepted(true);
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
