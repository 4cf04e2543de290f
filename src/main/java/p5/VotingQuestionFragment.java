/*
 * Builds its whole view in code: the question text, a ViewPager holding one answer fragment, and a
 * vote button. The question may be set before or after the view exists, and whichever comes second
 * starts the build. Voting posts the checked answer positions through the voting service taken
 * from the application's component. It then broadcasts them to the answer pages and tells the host
 * activity.
 */
package p5;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cymevo.MyApplication;
import com.cymevo.models.apiPostModels.VotePost;
import com.cymevo.models.apiResponseModels.VotingQuestion;

import java.util.ArrayList;

import app.base.ClickListener;
import app.voting.fragments.AnswerFragmentBroadcaster;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import y4.AnswerFragment;

/**
 * One question of a voting: its answers to choose from and a button that votes for them. The
 * host (a VoteListener) hears of each vote counted.
 */
public class VotingQuestionFragment extends Fragment {
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set by setQuestion and read by show and vote.
     */
    private VotingQuestion question;
    private LinearLayout layout;
    /**
     * Replaced on each build; the vote button reads the checked answers from its only page.
     */
    private AnswerFragmentBroadcaster answers;

    public interface VoteListener {

        void onVoted(VotingQuestion question, ArrayList<Integer> answers);
    }

    /**
     * May be called before onCreateView; then the build waits until the view is created.
     */
    public void setQuestion(VotingQuestion question) {
        this.question = question;
        if (layout != null) show();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        // Pairs with setQuestion, so the build runs once both a view and a question exist.
        if (question != null) show();
        return layout;
    }

    private void show() {
        // Old views are removed first, so a new question replaces the old one instead of stacking
        // under it.
        layout.removeAllViews();
        TextView text = new TextView(getContext());
        text.setText(question.getQuestion());
        layout.addView(text);
        ViewPager pager = new ViewPager(requireContext());
        // A ViewPager needs a view id to host child fragments, and a generated id does not clash
        // with other views.
        pager.setId(View.generateViewId());
        answers = new AnswerFragmentBroadcaster(getChildFragmentManager());
        // Passes a copy of the answers and whether more than one may be checked.
        answers.addFragment(AnswerFragment.newInstance(new ArrayList<>(question.getAnswers()), question.isMultiple()), "");
        pager.setAdapter(answers);
        // A height of 0 with weight 1 lets the pager fill the space between the text and the
        // button.
        layout.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button vote = new Button(getContext());
        vote.setText(R.string.vote);
        // The checked positions are read when the button is clicked, not when the view is built.
        vote.setOnClickListener(v -> vote(((AnswerFragment) answers.getItem(0)).getChecked()));
        layout.addView(vote);
    }

    private void vote(ArrayList<Integer> chosen) {
        // An empty selection sends no request.
        if (chosen.isEmpty()) return;
        // The host activity must implement VoteListener for success and ClickListener for errors,
        // or the casts throw.
        disposables.add(((MyApplication) requireContext().getApplicationContext()).getAppComponent().votingService()
                .vote(question.getId(), new VotePost(chosen))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // The answer pages hear of the accepted vote before the host is told.
                    answers.dispatchAnswers(chosen);
                    ((VoteListener) requireActivity()).onVoted(question, chosen);
                }, e -> ((ClickListener) requireActivity()).onError(e)));
    }

    @Override
    public void onDestroy() {
        // clear cancels pending votes, so their callbacks never run on a destroyed fragment.
        disposables.clear();
        super.onDestroy();
    }
}
