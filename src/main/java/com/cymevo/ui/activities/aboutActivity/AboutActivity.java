/*
 * Shows the about screen: the about text is a string resource formatted with the about info from
 * the stored settings, and a top banner rotates while the screen is in front. Views are bound in
 * onAfterBindings and dependencies are injected in initViews, both hooks of the base activity.
 */
package com.cymevo.ui.activities.aboutActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseActivity;

import databinding.ActivityAboutBinding;

import io.navus.timm2021.R;

import app.banner.BannerController;
import app.banner.IntentRouter;

public class AboutActivity extends BaseActivity<ActivityAboutBinding>{

    BannerController bannerLoader;
    IntentRouter mapNavigator;

    private TextView aboutText;
    private ImageView topBanner;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return false;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // aboutText is only assigned in onAfterBindings, so the base onCreate must have run that
        // hook before this line, or this call throws a NullPointerException.
        aboutText.setText(getString(R.string.about_text, prefs.getSettings().getAboutInfo()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        bannerLoader.startBannerRotation(this, topBanner, "Top Banner");
    }

    @Override
    protected void onAfterBindings() {
        aboutText = binding.content.aboutText;
        topBanner = binding.topBanner;
    }

    @Override
    protected void initViews() {
        // Injects the dependencies of this screen.
        getAppComponent().aboutComponentFactory().create().inject(this);
    }

}
