package com.cymevo.ui.activities.recommendedActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymevo.MyApplication;
import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.pojo.SlotPresentation;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;

import java.util.ArrayList;
import java.util.List;

import adapters.RowAdapter;
import app.base.BaseActivity;
import databinding.ActivityListBinding;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * All presentations recommended to the user.
 */
public class RecommendedActivity extends BaseActivity<ActivityListBinding> {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final ArrayList<Integer> touchedIds = new ArrayList<>();

    public Database database;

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
        disposables.add(database.presentationDao().getByIds(prefs.getRecommendations())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showPresentations, MyApplication::logException));
    }

    private void showPresentations(List<SlotPresentation> presentations) {
        binding.emptyText.setVisibility(presentations.isEmpty() ? View.VISIBLE : View.GONE);
        List<Integer> ids = new ArrayList<>();
        for (SlotPresentation presentation : presentations) ids.add(presentation.getId());
        binding.content.recyclerView.setAdapter(new RowAdapter<SlotPresentation>(presentations) {
            @Override
            protected void bind(Row row, SlotPresentation presentation, int position) {
                row.setTexts(presentation.getTitle(), presentation.getBlockTitle());
                row.itemView.setOnClickListener(v -> startActivityForResult(new Intent(RecommendedActivity.this, PresentationDetailsActivity.class)
                        .putExtra("presentations", new PresentationsFromList(ids, row.getAdapterPosition())), PresentationDetailsActivity.REQUEST_CODE_DETAILS));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PresentationDetailsActivity.REQUEST_CODE_DETAILS && data != null && data.getIntegerArrayListExtra("presentation_ds") != null) {
            touchedIds.addAll(data.getIntegerArrayListExtra("presentation_ds"));
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra("presentation_ds", touchedIds));
        finish();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
