package com.cymevo.ui.activities.votingLandingActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cymevo.models.VotingEvent;
import com.cymevo.retrofit.apiServices.VotingService;
import com.cymevo.ui.activities.votingActivity.VotingActivity;

import java.util.List;

import adapters.RowAdapter;
import app.base.BaseActivity;
import databinding.ActivityListBinding;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The conference's votings; picking one opens it.
 */
public class VotingLandingActivity extends BaseActivity<ActivityListBinding> {
    private final CompositeDisposable disposables = new CompositeDisposable();

    public VotingService votingService;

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
        setTitleAsync(getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : getString(R.string.voting));
        styleRefreshLayout(binding.content.swipeRefresh);
        disposables.add(votingService.getVotings(prefs.getConferenceId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(votings -> showVotings(votings.getData()), this::onError));
    }

    private void showVotings(List<VotingEvent> votings) {
        binding.emptyText.setVisibility(votings.isEmpty() ? View.VISIBLE : View.GONE);
        binding.content.recyclerView.setAdapter(new RowAdapter<VotingEvent>(votings) {
            @Override
            protected void bind(Row row, VotingEvent voting, int position) {
                row.setTexts(voting.getTitle(), getString(voting.isActive() ? R.string.voting_open : R.string.voting_closed));
                row.itemView.setOnClickListener(v -> startActivity(new Intent(VotingLandingActivity.this, VotingActivity.class)
                        .putExtra("presentation_id", voting.getPresentationId())));
            }
        });
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
