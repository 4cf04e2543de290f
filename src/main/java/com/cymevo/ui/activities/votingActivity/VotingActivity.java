/*
 * Fetches a voting by the "presentation_id" extra and shows each question on its own page. Results
 * of a question load when its page is selected or when the user votes on the question on screen. A
 * ResultFragmentBroadcaster pushes the ranked answer lines and the user's marks to a results tab
 * and a your-vote tab. The votes map is only filled by onVoted and is read back when results are
 * shown.
 */
package com.cymevo.ui.activities.votingActivity;

import android.os.Bundle;

import androidx.viewpager2.widget.ViewPager2;

import com.cymevo.models.VotingEvent;
import com.cymevo.models.apiResponseModels.VotingQuestion;
import com.cymevo.retrofit.apiServices.VotingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import a5.ResultListFragment;
import app.base.BaseActivity;
import app.voting.fragments.QuestionPagerAdapter;
import app.voting.fragments.ResultFragmentBroadcaster;
import databinding.ActivityVotingBinding;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import o5.ResultFragment;
import p5.VotingQuestionFragment;

/**
 * The voting of one presentation ("presentation_id"), a page per question, and under it the
 * results of the question on screen.
 */
public class VotingActivity extends BaseActivity<ActivityVotingBinding> implements VotingQuestionFragment.VoteListener {
    private final CompositeDisposable disposables = new CompositeDisposable();
    // question id -> the answers the user's counted vote chose
    private final Map<Integer, ArrayList<Integer>> votes = new HashMap<>();
    /**
     * Set by show; onVoted and the page callback read it, so they rely on the voting having
     * arrived first.
     */
    private VotingEvent voting;
    private ResultFragmentBroadcaster results;

    public VotingService votingService;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_voting;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }

    @Override
    protected void initViews() {
        getAppComponent().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleAsync(getString(R.string.voting));
        // The result tabs are built before the fetch, so they exist while the voting loads.
        results = new ResultFragmentBroadcaster(getSupportFragmentManager());
        results.addFragment(new ResultListFragment(), getString(R.string.results));
        results.addFragment(new ResultFragment(), getString(R.string.your_vote));
        binding.resultsPager.setAdapter(results);
        binding.tabLayout.setupWithViewPager(binding.resultsPager);
        // A missing extra sends 0 as the presentation id.
        disposables.add(votingService.getVoting(getIntent().getIntExtra("presentation_id", 0))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(voting -> show(voting.getData()), this::onError));
    }

    private void show(VotingEvent voting) {
        this.voting = voting;
        binding.titleText.setText(voting.getTitle());
        QuestionPagerAdapter adapter = new QuestionPagerAdapter(this);
        // All pages are added before the adapter is attached, and each question is then pushed
        // into its page by index, so page i shows question i.
        for (int i = 0; i < voting.getQuestions().size(); i++) adapter.addFragment(new VotingQuestionFragment());
        binding.pager.setAdapter(adapter);
        for (int i = 0; i < voting.getQuestions().size(); i++) adapter.showQuestion(voting.getQuestions().get(i), i);
        binding.pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                loadResults(voting.getQuestions().get(position));
            }
        });
        // An inactive voting sends the close signal to the result pages.
        if (!voting.isActive()) results.dispatchClose();
    }

    @Override
    public void onVoted(VotingQuestion question, ArrayList<Integer> answers) {
        // Replaces any earlier answers to the same question.
        votes.put(question.getId(), answers);
        // Results reload at once only when the voted question is the one on screen; other pages
        // load theirs when selected.
        if (voting.getQuestions().get(binding.pager.getCurrentItem()).getId() == question.getId()) loadResults(question);
    }

    private void loadResults(VotingQuestion question) {
        disposables.add(votingService.getResults(question.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> showResults(result.getData()), this::onError));
    }

    /**
     * The answers with votes, most first, then the ones without; the user's answers are marked by
     * their place among those lines.
     */
    private void showResults(VotingQuestion question) {
        // Answer indexes are sorted by vote count, highest first, and List.sort keeps ties in
        // their original order. For example, votes [2, 0, 5] give the order [2, 0, 1]: answers 2
        // and 0 go to favourite and answer 1 to ignored. If the user chose [1], chosen gets 2, its
        // place in favourite followed by ignored. The zero-count answers sort last, so that
        // combined place is always right.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < question.getAnswers().size(); i++) order.add(i);
        order.sort((a, b) -> question.getVotes().get(b) - question.getVotes().get(a));
        List<String> favourite = new ArrayList<>();
        List<String> ignored = new ArrayList<>();
        ArrayList<Integer> chosen = new ArrayList<>();
        // With no vote from this screen the list is empty and nothing is marked.
        ArrayList<Integer> own = votes.containsKey(question.getId()) ? votes.get(question.getId()) : new ArrayList<>();
        for (int answer : order) {
            int count = question.getVotes().get(answer);
            // The place is taken before the line is added, so it is the index this answer gets.
            if (own.contains(answer)) chosen.add(favourite.size() + ignored.size());
            (count > 0 ? favourite : ignored).add(getString(R.string.answer_votes, question.getAnswers().get(answer), count));
        }
        results.dispatchResults(favourite, ignored);
        // The marks go out after the lines they point into.
        results.dispatchIds(chosen);
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
