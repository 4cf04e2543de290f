/*
 * Base for screens that list SlotPresentation rows. A subclass loads the rows and hands them to
 * showPresentations, which keeps them for opening details and builds a new adapter. A tap on a row
 * opens the details screen over the whole list, and the favorite icon goes through the
 * TimelinePresenter, whose outcome comes back in onPosterToggled. All subscriptions share one
 * CompositeDisposable, which subclasses add to and onDestroy disposes.
 */
package com.cymevo.ui.activities;

import android.content.Intent;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.MyApplication;
import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;
import com.cymevo.ui.customViews.MImageView;

import java.util.List;

import a3.TimelineView;
import adapters.SlotPresentationAdapter;
import app.banner.TimelinePresenter;
import app.base.BaseActivity;
import io.reactivex.disposables.CompositeDisposable;

/**
 * A screen listing presentations from the database: a tap opens them one at a time, and the icon
 * puts one on the timeline or takes it off.
 */
public abstract class PresentationListActivity<T extends ViewDataBinding> extends BaseActivity<T> implements TimelineView {
    protected final CompositeDisposable disposables = new CompositeDisposable();

    public Database database;
    public TimelinePresenter timelinePresenter;
    private SlotPresentationAdapter adapter;
    private List<SlotPresentation> presentations;

    @Override
    protected void initViews() {
        getAppComponent().inject(this);
    }

    /**
     * Lists the presentations; source tells the adapter which list this is.
     */
    protected void showPresentations(List<SlotPresentation> presentations, RecyclerView list, String source) {
        // Kept so openPresentation can pass the ids of the whole list, letting the details screen
        // step to neighbours.
        this.presentations = presentations;
        adapter = new SlotPresentationAdapter(presentations, this, this, this::openPresentation, source, prefs.getSettings());
        list.setAdapter(adapter);
    }

    private void openPresentation(View row) {
        // The row tag is cast to int and used as the index into the id list, so rows must carry
        // their position there. E.g. tag 3 opens the fourth presentation.
        startActivityForResult(new Intent(this, PresentationDetailsActivity.class)
                .putExtra("presentations", new PresentationsFromList(MyApplication.getPresentationIds(presentations), (int) row.getTag())),
                PresentationDetailsActivity.REQUEST_CODE_DETAILS);
    }

    @Override
    public void onPresentationSelected(int presentationId, View view, boolean poster) {
        timelinePresenter.loadTimelineStatus(this, presentationId, view, poster, disposables);
    }

    @Override
    public void onPosterToggled(View view, boolean removed, boolean poster) {
        // The icon is drawn filled when the entry was added, that is when removed is false.
        adapter.setFavoriteState((MImageView) view, !removed, poster);
        showAddedSnackbar(removed, poster, view);
    }

    @Override
    protected void onDestroy() {
        // Disposed before super, so no pending load or toggle reaches the views after the screen
        // is gone.
        disposables.dispose();
        super.onDestroy();
    }
}
