package com.cymevo.ui.activities.recommendedActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymevo.MyApplication;
import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;
import com.cymevo.ui.customViews.MImageView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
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
 * All presentations recommended to the user, with their timeline toggles; a tap opens them.
 * Back returns the ids toggled here or on the details screen as "presentation_ds".
 */
public class RecommendedActivity extends BaseActivity<ActivityListBinding> implements TimelineView {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final LinkedHashSet<Integer> touchedIds = new LinkedHashSet<>();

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
        return true;
    }

    @Override
    protected void initViews() {
        getAppComponent2().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleAsync(getString(R.string.ai_recommendations));
        styleRefreshLayout(binding.content.swipeRefresh);
        loadPresentations();
    }

    private void loadPresentations() {
        disposables.add(database.presentationDao().getByIds(prefs.getRecommendations())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showPresentations, MyApplication::logException));
    }

    private void showPresentations(List<SlotPresentation> presentations) {
        this.presentations = presentations;
        binding.emptyText.setVisibility(presentations.isEmpty() ? View.VISIBLE : View.GONE);
        adapter = new SlotPresentationAdapter(presentations, this, this, this::openPresentation, "recommendations", prefs.getSettings());
        binding.content.recyclerView.setAdapter(adapter);
    }

    private void openPresentation(View row) {
        startActivityForResult(new Intent(this, PresentationDetailsActivity.class)
                .putExtra("presentations", new PresentationsFromList(MyApplication.getPresentationIds(presentations), (int) row.getTag())),
                PresentationDetailsActivity.REQUEST_CODE_DETAILS);
    }

    @Override
    public void onPresentationSelected(int presentationId, View view, boolean poster) {
        touchedIds.add(presentationId);
        timelinePresenter.loadTimelineStatus(this, presentationId, view, poster, disposables);
    }

    @Override
    public void onPosterToggled(View view, boolean removed, boolean poster) {
        adapter.setFavoriteState((MImageView) view, !removed, poster);
        showAddedSnackbar(removed, poster, view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PresentationDetailsActivity.REQUEST_CODE_DETAILS && data != null && data.getIntegerArrayListExtra("presentation_ds") != null
                && !data.getIntegerArrayListExtra("presentation_ds").isEmpty()) {
            touchedIds.addAll(data.getIntegerArrayListExtra("presentation_ds"));
            loadPresentations();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra("presentation_ds", new ArrayList<>(touchedIds)));
        finish();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
