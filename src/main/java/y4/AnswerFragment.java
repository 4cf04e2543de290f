package y4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * The answers the user chose, by position.
 */
public class AnswerFragment extends Fragment {
    private final ArrayList<Integer> answers = new ArrayList<>();
    private TextView text;

    public void setAnswers(ArrayList<Integer> chosen) {
        answers.clear();
        answers.addAll(chosen);
        if (text != null) text.setText(answers.toString());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = new TextView(inflater.getContext());
        text.setText(answers.toString());
        return text;
    }
}
