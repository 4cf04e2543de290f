/*
 * Lists events from MyEventsPresenter in a pull-to-refresh list and switches the app to a tapped
 * event. onCreate asks the presenter for events of the type given in the launch intent. The
 * presenter then calls back showEvents and setLoading. Choosing an event resets the stored
 * download state and restarts the splash flow with that event's id, so its data is loaded again
 * from scratch.
 */
package com.cymevo.ui.activities.myEventsActivity;

import adapters.EventsAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;

import com.cymevo.roomDatabase.models.Event;
import com.cymevo.ui.activities.splashActivity.SplashActivity;

import databinding.ActivityMyEventsBinding;

import io.navus.timm2021.R;

import java.util.List;

import javax.inject.Inject;

import listeners.ViewClickListener;

import modules.ActionRouter;

import myevents.EventClickListener;
import myevents.MyEventsPresenter;

public class MyEventsActivity extends BaseActivity<ActivityMyEventsBinding> implements EventClickListener, ViewClickListener {

    /**
     * Injected in initViews and detached in onDestroy.
     */
    @Inject
    MyEventsPresenter presenter;

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        styleRefreshLayout(binding.content.swipeRefresh);

        // Falls back to "user" when the launching intent carries no "type" extra.
        String type = getIntent().hasExtra("type") ? getIntent().getStringExtra("type") : "user";

        presenter.loadEvents(type);

        binding.content.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(-1) is true while the list is scrolled down from its top, so
                // the flag passed changes as the list reaches or leaves the top.
                setContentEnabled(binding.content.recyclerView.canScrollVertically(-1));
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Detaching before super.onDestroy stops the presenter from calling back into a view that
        // is being torn down.
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_events;
    }

    @Override
    public void showEvents(List<Event> events) {
        // Each call builds a new adapter, replacing the whole list rather than updating rows in
        // place.
        binding.content.recyclerView.setAdapter(new EventsAdapter(events, this));
    }

    @Override
    public void setLoading(Boolean loading) {
        binding.content.swipeRefresh.setRefreshing(loading);
    }

    @Override
    public void onEventClicked(Event event) {
        // Clears the stored download flag, data version, banners and last download time, so the
        // splash screen treats the chosen event as having no data yet.
        prefs.setAllDataDownloaded(false);
        prefs.setDataVersion(1);
        prefs.clearBanners();
        prefs.setLastDownloadTime("");
        // The splash screen receives init_data=true together with the chosen event's id as
        // conference_id.
        startActivity(new Intent(this, SplashActivity.class)
            .putExtra("init_data", true)
            .putExtra("conference_id", event.getId()));
    }


    @Override
    protected void initViews() {
        // The ActionRouter wrapping this activity is handed to the component factory before the
        // presenter field is injected.
        getAppComponent().myEventsComponentFactory().create(new ActionRouter(this))
            .inject(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }
}
