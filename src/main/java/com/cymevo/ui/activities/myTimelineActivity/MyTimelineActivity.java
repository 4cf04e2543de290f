package com.cymevo.ui.activities.myTimelineActivity;

import android.os.Bundle;
import android.view.View;

import com.cymevo.MyApplication;
import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.pojo.SlotPresentation;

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
 * The presentations the user added to the timeline; the icon takes one off again.
 */
public class MyTimelineActivity extends BaseActivity<ActivityListBinding> implements TimelineView {
    private final CompositeDisposable disposables = new CompositeDisposable();

    public Database database;
    public TimelinePresenter timelinePresenter;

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
    }

    @Override
    protected void onResume() {
        super.onResume();
        disposables.add(database.presentationDao().getFavorites()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showPresentations, MyApplication::logException));
    }

    private void showPresentations(List<SlotPresentation> presentations) {
        binding.emptyText.setVisibility(presentations.isEmpty() ? View.VISIBLE : View.GONE);
        binding.content.recyclerView.setAdapter(new SlotPresentationAdapter(presentations, this, this, null, null, prefs.getSettings()));
    }

    @Override
    public void onPresentationSelected(int presentationId, View view, boolean poster) {
        timelinePresenter.loadTimelineStatus(this, presentationId, view, poster, disposables);
    }

    @Override
    public void onPosterToggled(View view, boolean removed, boolean poster) {
        showAddedSnackbar(removed, poster, view);
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
