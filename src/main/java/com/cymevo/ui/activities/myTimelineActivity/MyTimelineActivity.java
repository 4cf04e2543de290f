package com.cymevo.ui.activities.myTimelineActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymevo.MyApplication;
import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;
import com.cymevo.ui.customViews.MImageView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import a3.TimelineView;
import adapters.SlotPresentationAdapter;
import app.banner.TimelinePresenter;
import app.base.BaseActivity;
import databinding.ActivityListBinding;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The presentations the user added to the timeline. Opening the screen (or pulling it)
 * syncs the timeline with the backend first; the icon takes a presentation off again.
 */
public class MyTimelineActivity extends BaseActivity<ActivityListBinding> implements TimelineView {
    private final CompositeDisposable disposables = new CompositeDisposable();

    public Database database;
    public TimelinePresenter timelinePresenter;
    private SlotPresentationAdapter adapter;
    private List<SlotPresentation> presentations;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return false;
    }

    @Override
    protected void initViews() {
        getAppComponent2().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleAsync(getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : getString(R.string.favorites));
        styleRefreshLayout(binding.content.swipeRefresh);
        binding.content.swipeRefresh.setEnabled(true);
        binding.content.swipeRefresh.setOnRefreshListener(this::sync);
        sync();
    }

    private void sync() {
        binding.content.swipeRefresh.setRefreshing(true);
        timelinePresenter.syncRemovedEntries(this, disposables);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadTimeline();
    }

    private void loadTimeline() {
        disposables.add(database.presentationDao().getFavorites()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showPresentations, MyApplication::logException));
    }

    private void showPresentations(List<SlotPresentation> presentations) {
        this.presentations = presentations;
        binding.emptyText.setVisibility(presentations.isEmpty() ? View.VISIBLE : View.GONE);
        adapter = new SlotPresentationAdapter(presentations, this, this, this::openPresentation, "timeline", prefs.getSettings());
        binding.content.recyclerView.setAdapter(adapter);
    }

    private void openPresentation(View row) {
        startActivity(new Intent(this, PresentationDetailsActivity.class)
                .putExtra("presentations", new PresentationsFromList(MyApplication.getPresentationIds(presentations), (int) row.getTag())));
    }

    @Override
    public void hideLoading() {
        binding.content.swipeRefresh.setRefreshing(false);
        loadTimeline();
    }

    @Override
    public void showError() {
        binding.content.swipeRefresh.setRefreshing(false);
        Snackbar.make(binding.content.swipeRefresh, R.string.internet_error, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onPresentationSelected(int presentationId, View view, boolean poster) {
        timelinePresenter.loadTimelineStatus(this, presentationId, view, poster, disposables);
    }

    @Override
    public void onPosterToggled(View view, boolean removed, boolean poster) {
        adapter.setFavoriteState((MImageView) view, !removed, poster);
        showAddedSnackbar(removed, poster, view);
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
