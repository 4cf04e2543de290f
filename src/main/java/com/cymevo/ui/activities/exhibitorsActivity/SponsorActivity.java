/*
 * Lists grouped sponsors that the injected presenter loads, with a pull-to-refresh spinner driven
 * by setLoading and an empty state that swaps places with the list. A top banner rotation restarts
 * on every onResume. Tapping a sponsor opens SponsorInformationActivity with the Sponsor as the
 * "exhibitor" extra and a shared-element transition on its logo. The title is replaced only when a
 * "title" extra is supplied.
 */
package com.cymevo.ui.activities.exhibitorsActivity;

import listeners.ViewClickListener;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.banner.BannerController;
import app.base.BaseActivity;

import com.cymevo.roomDatabase.models.Sponsor;
import com.cymevo.roomDatabase.pojo.SponsoredGroup;
import com.cymevo.ui.activities.sponsorInformationActivity.SponsorInformationActivity;
import com.cymevo.ui.customViews.CustomRecyclerView;

import io.navus.timm2021.R;

import sponsors.SponsorPresenter;
import sponsors.SponsorView;

import modules.SponsorModule;

import sponsorlist.SponsorsAdapter;

import bindings.ActivityExhibitorBinding;

import java.util.List;

public class SponsorActivity extends BaseActivity<ActivityExhibitorBinding> implements SponsorView, ViewClickListener {

    private CustomRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private ImageView bannerView;

    SponsorPresenter presenter;

    BannerController analyticsTracker;


    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    private void setRefreshing(boolean loading) {
        refreshLayout.setRefreshing(loading);
    }

    @Override
    public void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void openSponsorDetails(Sponsor sponsor, ImageView imageView) {
        // The transition name from the string resource pairs this image with the destination view
        // that carries the same name. Without that match the logo animation does not run.
        startActivity(new Intent(this, SponsorInformationActivity.class)
                .putExtra("exhibitor", sponsor), ActivityOptionsCompat.makeSceneTransitionAnimation(this, imageView,
                getString(R.string.transition_logo)).toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        styleRefreshLayout(refreshLayout);
        presenter.loadSponsors();

        // Checked after loadSponsors, so a missing title never blocks loading. In that case the
        // default title stays.
        if (!getIntent().hasExtra("title")) return;
        setTitle(getIntent().getStringExtra("title"));
    }

    @Override
    protected void onDestroy() {
        // The null check lets onDestroy finish even if injection never assigned a presenter.
        if (presenter != null) {
            presenter.detach();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, not only the first, so rotation starts again after the screen
        // returns from the background.
        analyticsTracker.startBannerRotation(this, this.bannerView, "Top Banner");
    }

    @Override
    protected void onAfterBindings() {
        recyclerView = binding.content.recyclerView;
        refreshLayout = binding.content.swipeRefresh;
        emptyView = binding.content.emptyState.container;
        bannerView = binding.banner;
    }

    @Override
    public void showSponsors(List<SponsoredGroup> sponsorGroups) {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // Each call installs a fresh layout manager and adapter and makes the list visible again.
        // An earlier empty state is hidden.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        SponsorsAdapter standardAdapter = new SponsorsAdapter(sponsorGroups, this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(standardAdapter);
    }

    @Override
    protected void initViews() {
        getAppComponent().sponsorComponent()
                .plus(new SponsorModule(this))
                .inject(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_exhibitor;
    }

    @Override
    protected boolean shouldHideNavigation() {
        // Unlike the delegate and event screens, this one keeps the navigation visible.
        return false;
    }

    @Override
    public void setLoading(boolean load) {
        // Posting queues the change on the refresh layout's message queue, so it runs on the UI
        // thread after pending work instead of inline.
        refreshLayout.post(() -> setRefreshing(load));
    }

}
