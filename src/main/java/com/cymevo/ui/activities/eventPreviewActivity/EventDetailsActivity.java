/*
 * Previews one event whose id comes from the "event" intent extra, which defaults to 0. The
 * presenter is asked to load it, and the view methods then fill in the name, date, venue, HTML
 * description and banner. The join button calls presenter.join, and updateJoinState locks the
 * screen behind a spinner. openSplashForConference relaunches SplashActivity for a conference,
 * while goBack shows the login dialog instead of closing. Dependencies are injected in initViews
 * and must be in place before onCreate uses the presenter.
 */
package com.cymevo.ui.activities.eventPreviewActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.banner.GlideAccessor;
import app.banner.HtmlImageGetter;
import app.banner.IntentRouter;
import app.banner.LinkMovementHelper;
import app.base.BaseActivity;

import com.cymevo.ui.activities.splashActivity.SplashActivity;
import com.cymevo.ui.customViews.MMaterialButton;
import com.cymevo.ui.customViews.MProgressBar;
import com.cymevo.ui.customViews.NestedScrollViewFixed;

import io.navus.timm2021.R;

import events.EventDetailsPresenter;
import events.EventDetailsView;

import modules.EventDetailsModule;

import bindings.ActivityEventPreviewBinding;

public class EventDetailsActivity extends BaseActivity<ActivityEventPreviewBinding> implements EventDetailsView {

    private ImageView bannerView;
    private MProgressBar progressBar;
    private TextView titleView;
    private TextView dateView;
    private TextView locationView;
    private AppCompatTextView descriptionView;
    private MMaterialButton joinButton;
    private CoordinatorLayout rootLayout;
    private NestedScrollViewFixed scrollView;

    EventDetailsPresenter presenter;

    IntentRouter router;

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * Adapter from the click-listener signature to joinEvent. The clicked view is ignored.
     */
    private void onJoinClick(View view) {
        joinEvent();
    }

    @Override
    public void setVenue(String location) {
        locationView.setText(location);
    }

    @Override
    public void goBack() {
        router.showLoginDialog(this);
    }

    @Override
    public void setName(String name) {
        titleView.setText(name);
    }

    public void joinEvent() {
        presenter.join();
    }

    @Override
    public void setDescription(String description) {
        // The image getter is bound to the same view so inline images in the description load into
        // it. A null tag handler means unknown tags get default handling; the movement method
        // makes links tappable.
        descriptionView.setText(Html.fromHtml(description, new HtmlImageGetter(descriptionView), null));
        descriptionView.setMovementMethod(LinkMovementHelper.getInstance(this));
    }

    @Override
    public void setDate(String date) {
        dateView.setText(date);
    }

    @Override
    public void openSplashForConference(Integer conferenceId) {
        // The "init_data" flag and the conference id go to SplashActivity together. A null
        // conferenceId is still put as an extra.
        startActivity(new Intent(this, SplashActivity.class)
                .putExtra("init_data", true)
                .putExtra("conference_id", conferenceId));
    }

    @Override
    public void updateJoinState(boolean joined) {
        // true disables the root layout's children, blanks the button text and shows the spinner.
        // false re-enables them, restores the join label and hides the spinner.
        setChildrenEnabled(rootLayout, !joined);
        joinButton.setText(joined ? null : getString(R.string.join));
        progressBar.setVisibility(joined ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scrollView.setAnimationListener(this);
        // A missing "event" extra still reaches the presenter, as id 0.
        presenter.loadEvent(getIntent().getIntExtra("event", 0));
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    protected void onAfterBindings() {
        titleView = binding.content.name;
        dateView = binding.content.date;
        locationView = binding.content.venue;
        descriptionView = binding.content.description;
        progressBar = binding.progressBar;
        joinButton = binding.joinButton;
        rootLayout = binding.coordinator;
        bannerView = binding.banner;
        scrollView = binding.content.scrollView;
        // The listener is attached here rather than in onCreate because this is where the button
        // reference is first taken from the binding.
        joinButton.setOnClickListener(this::onJoinClick);
    }

    @Override
    protected void initViews() {
        getAppComponent().eventDetailsComponent()
                .plus(new EventDetailsModule(this))
                .inject(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_event_preview;
    }

    @Override
    public void loadBanner(String source) {
        GlideAccessor.glideForFragment(this)
                .load(source)
                .placeholder(R.drawable.ic_event_placeholder)
                .into(this.bannerView);
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }
}
