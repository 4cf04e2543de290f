/*
 * Shows the conference's votings on two EventFragment tabs, one made with true and one with false,
 * fed through an EventFragmentBroadcaster. The votings are fetched once by the conference id from
 * prefs. Every change of the search text is passed to the broadcaster as a filter, and the
 * progress bar stays up until the fetch ends.
 */
package com.cymevo.ui.activities.votingLandingActivity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.cymevo.models.VotingEvent;
import com.cymevo.retrofit.apiServices.VotingService;

import java.util.List;

import app.base.BaseActivity;
import app.voting.fragments.EventFragmentBroadcaster;
import databinding.ActivityTabsBinding;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import q5.EventFragment;

/**
 * The conference's votings, the open ones and the closed ones on two tabs, searched by title;
 * picking one opens it.
 */
public class VotingLandingActivity extends BaseActivity<ActivityTabsBinding> {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private EventFragmentBroadcaster adapter;

    public VotingService votingService;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tabs;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return false;
    }

    @Override
    protected void initViews() {
        getAppComponent().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleAsync(getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : getString(R.string.voting));
        // The tab pages are built before the fetch, so the broadcaster can reach them when the
        // data arrives.
        adapter = new EventFragmentBroadcaster(getSupportFragmentManager());
        adapter.addFragment(EventFragment.newInstance(true), getString(R.string.voting_open));
        adapter.addFragment(EventFragment.newInstance(false), getString(R.string.voting_closed));
        binding.viewPager.setAdapter(adapter);
        binding.tabLayout.setupWithViewPager(binding.viewPager);
        binding.progressBar.setVisibility(View.VISIBLE);
        disposables.add(votingService.getVotings(prefs.getConferenceId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> binding.progressBar.setVisibility(View.GONE))
                .subscribe(votings -> showVotings(votings.getData()), this::onError));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves a submit to the SearchView's default handling; filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Every keystroke re-filters, and an empty text is passed on as well.
                adapter.dispatchFilter(text, true, false);
                return true;
            }
        });
        return true;
    }

    private void showVotings(List<VotingEvent> votings) {
        // The start signal goes out before any event, so the pages begin from an empty set.
        adapter.dispatchStart();
        for (VotingEvent voting : votings) {
            int questions = voting.getQuestions().size();
            // The question count picks the plural form and also fills it in; for example, 1 gives
            // the singular text with "1".
            adapter.dispatchEvent(voting, getResources().getQuantityString(R.plurals.questions, questions, questions));
        }
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
