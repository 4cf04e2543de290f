/*
 * Landing list of events. initViews builds a landing subcomponent with an ActionRouter for this
 * activity and injects it; onCreate asks the presenter for events. The presenter's answers arrive
 * through showEvents and setLoading, the avatar is rebound on each resume, and the presenter is
 * detached in onDestroy.
 */
package com.cymevo.ui.activities.landingHome;

import android.os.Bundle;
import android.view.View;

import com.cymevo.roomDatabase.models.Event;
import com.cymevo.ui.customViews.AvatarView;

import java.util.List;

import adapters.EventsAdapter;
import app.base.BaseActivity;
import databinding.ActivityListBinding;
import io.navus.timm2021.R;
import modules.ActionRouter;
import myevents.EventClickListener;
import myevents.MyEventsPresenter;

/**
 * The events the app can show. Picking one joins it or loads it (BaseActivity.onEventClicked).
 */
public class LandingActivity extends BaseActivity<ActivityListBinding> implements EventClickListener {

    public MyEventsPresenter presenter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }

    @Override
    protected void initViews() {
        getAppComponent().landingComponentFactory().create(new ActionRouter(this)).inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleAsync(getString(R.string.events));
        binding.userImage.setVisibility(View.VISIBLE);
        styleRefreshLayout(binding.content.swipeRefresh);
        presenter.loadEvents(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bound in onResume rather than onCreate, so a picture changed on another screen shows on
        // return.
        bindUserAvatar(getAvatarView());
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) presenter.detachView();
        super.onDestroy();
    }

    @Override
    public AvatarView getAvatarView() {
        return binding.header.avatar;
    }

    @Override
    public void showEvents(List<Event> events) {
        // The empty text shows only for an empty list; each call replaces the adapter with a new
        // one.
        binding.emptyText.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
        binding.content.recyclerView.setAdapter(new EventsAdapter(events, this));
    }

    @Override
    public void setLoading(Boolean loading) {
        binding.content.swipeRefresh.setRefreshing(loading);
    }
}
