/*
 * Lists the presentations whose ids are stored as recommendations in prefs, read through the
 * presentation DAO and drawn by the inherited showPresentations under the "recommendations" key.
 * Ids touched by a timeline toggle here, or reported back by the details screen, collect in
 * touchedIds, and a reload follows each such report. The inherited database and disposables carry
 * the reads.
 */
package com.cymevo.ui.activities.recommendedActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymevo.MyApplication;
import com.cymevo.ui.activities.PresentationListActivity;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import databinding.ActivityListBinding;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * All presentations recommended to the user, with their timeline toggles; a tap opens them.
 * Back returns the ids toggled here or on the details screen as "presentation_ds".
 */
public class RecommendedActivity extends PresentationListActivity<ActivityListBinding> {
    /**
     * A LinkedHashSet keeps each id once, in first-touch order. For example, toggling 7 and then
     * getting [7, 9] back from details yields [7, 9].
     */
    private final LinkedHashSet<Integer> touchedIds = new LinkedHashSet<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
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
                .subscribe(presentations -> {
                    // The empty message shows only when no recommended presentation is found.
                    binding.emptyText.setVisibility(presentations.isEmpty() ? View.VISIBLE : View.GONE);
                    showPresentations(presentations, binding.content.recyclerView, "recommendations");
                }, MyApplication::logException));
    }

    @Override
    public void onPresentationSelected(int presentationId, View view, boolean poster) {
        // The id is recorded before delegating, so it is returned even if the toggle's own work
        // fails.
        touchedIds.add(presentationId);
        super.onPresentationSelected(presentationId, view, poster);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PresentationDetailsActivity.REQUEST_CODE_DETAILS && data != null && data.getIntegerArrayListExtra("presentation_ds") != null
                && !data.getIntegerArrayListExtra("presentation_ds").isEmpty()) {
            // Merges the changed ids, then reloads so the list shows their new state.
            touchedIds.addAll(data.getIntegerArrayListExtra("presentation_ds"));
            loadPresentations();
        }
    }

    @Override
    public void onBackPressed() {
        // Always answers RESULT_OK, with an empty list when nothing was touched, and finishes
        // without the default back handling.
        setResult(RESULT_OK, new Intent().putExtra("presentation_ds", new ArrayList<>(touchedIds)));
        finish();
    }
}
