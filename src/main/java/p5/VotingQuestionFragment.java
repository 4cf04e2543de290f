package p5;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cymevo.MyApplication;
import com.cymevo.models.apiPostModels.VotePost;
import com.cymevo.models.apiResponseModels.VotingQuestion;

import java.util.Collections;

import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * One question of a voting; tapping an answer votes for it.
 */
public class VotingQuestionFragment extends Fragment {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private VotingQuestion question;
    private LinearLayout layout;

    public void setQuestion(VotingQuestion question) {
        this.question = question;
        if (layout != null) show();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        if (question != null) show();
        return layout;
    }

    private void show() {
        layout.removeAllViews();
        TextView text = new TextView(getContext());
        text.setText(question.getQuestion());
        layout.addView(text);
        for (int i = 0; i < question.getAnswers().size(); i++) {
            int answer = i;
            Button button = new Button(getContext());
            button.setText(question.getAnswers().get(i));
            button.setOnClickListener(v -> vote(answer));
            layout.addView(button);
        }
    }

    private void vote(int answer) {
        disposables.add(((MyApplication) requireContext().getApplicationContext()).getAppComponent().votingService()
                .vote(question.getId(), new VotePost(Collections.singletonList(answer)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> Toast.makeText(getContext(), R.string.vote_sent, Toast.LENGTH_SHORT).show(),
                        e -> Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show()));
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
