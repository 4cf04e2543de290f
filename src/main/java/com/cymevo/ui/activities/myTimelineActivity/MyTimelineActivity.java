/*
 * Shows the presentations on the user's timeline. onCreate turns on pull-to-refresh and starts a
 * sync through the timeline presenter, and hideLoading and showError are how that sync ends.
 * hideLoading reloads the list from the database, as does every resume, so changes made in the
 * details screen appear on return.
 */
package com.cymevo.ui.activities.myTimelineActivity;

import android.os.Bundle;
import android.view.View;

import com.cymevo.MyApplication;
import com.cymevo.ui.activities.PresentationListActivity;

import com.google.android.material.snackbar.Snackbar;

import databinding.ActivityListBinding;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The presentations the user added to the timeline. Opening the screen (or pulling it)
 * syncs the timeline with the backend first; the icon takes a presentation off again.
 */
public class MyTimelineActivity extends PresentationListActivity<ActivityListBinding> {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A caller can set the screen title with a "title" extra; otherwise the favorites string
        // is used.
        setTitleAsync(getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : getString(R.string.favorites));
        styleRefreshLayout(binding.content.swipeRefresh);
        binding.content.swipeRefresh.setEnabled(true);
        // A pull runs the same sync as opening the screen.
        binding.content.swipeRefresh.setOnRefreshListener(this::sync);
        sync();
    }

    private void sync() {
        // The spinner stays on until hideLoading or showError turns it off.
        binding.content.swipeRefresh.setRefreshing(true);
        timelinePresenter.syncRemovedEntries(this, disposables);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadTimeline();
    }

    private void loadTimeline() {
        // Each call adds a new subscription to the shared disposables and builds a new adapter, so
        // a resume and the end of a sync can each trigger a load.
        disposables.add(database.presentationDao().getFavorites()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(presentations -> {
                    binding.emptyText.setVisibility(presentations.isEmpty() ? View.VISIBLE : View.GONE);
                    // "timeline" tells the adapter which list this is.
                    showPresentations(presentations, binding.content.recyclerView, "timeline");
                }, MyApplication::logException));
    }

    @Override
    public void hideLoading() {
        binding.content.swipeRefresh.setRefreshing(false);
        loadTimeline();
    }

    @Override
    public void showError() {
        binding.content.swipeRefresh.setRefreshing(false);
        // The list is not reloaded on error, so the rows already shown stay.
        Snackbar.make(binding.content.swipeRefresh, R.string.internet_error, Snackbar.LENGTH_LONG).show();
    }
}
