package com.cymevo.ui.activities.votingActivity;

import android.os.Bundle;

import com.cymevo.models.VotingEvent;
import com.cymevo.retrofit.apiServices.VotingService;

import app.base.BaseActivity;
import app.voting.fragments.QuestionPagerAdapter;
import databinding.ActivityVotingBinding;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import p5.VotingQuestionFragment;

/**
 * The voting of one presentation ("presentation_id"), a page per question.
 */
public class VotingActivity extends BaseActivity<ActivityVotingBinding> {
    private final CompositeDisposable disposables = new CompositeDisposable();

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
        getAppComponent2().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleAsync(getString(R.string.voting));
        disposables.add(votingService.getVoting(getIntent().getIntExtra("presentation_id", 0))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(voting -> show(voting.getData()), this::onError));
    }

    private void show(VotingEvent voting) {
        binding.titleText.setText(voting.getTitle());
        QuestionPagerAdapter adapter = new QuestionPagerAdapter(this);
        for (int i = 0; i < voting.getQuestions().size(); i++) adapter.addFragment(new VotingQuestionFragment());
        binding.pager.setAdapter(adapter);
        for (int i = 0; i < voting.getQuestions().size(); i++) adapter.showQuestion(voting.getQuestions().get(i), i);
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
