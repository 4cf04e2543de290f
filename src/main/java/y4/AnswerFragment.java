/*
 * Builds one checkbox per answer string from its arguments and reports which positions are
 * checked. Unless multiple answers are allowed, checking one box unchecks the others. Positions
 * passed to setAnswers get a check mark after their text and are checked. They are applied both in
 * setAnswers and again when the view is created, so they may arrive before or after the view
 * exists.
 */
package y4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * The answers of a question to choose from, one or (for a multiple-choice question) several.
 * The answers of the vote that was counted are marked.
 */
public class AnswerFragment extends Fragment {
    /**
     * Counted answer positions; kept when the view is recreated and applied again by show.
     */
    private final ArrayList<Integer> answers = new ArrayList<>();
    /**
     * The boxes of the current view, in argument order, so a box's index equals its answer
     * position.
     */
    private final ArrayList<CheckBox> boxes = new ArrayList<>();

    public static AnswerFragment newInstance(ArrayList<String> answers, boolean multiple) {
        AnswerFragment fragment = new AnswerFragment();
        Bundle arguments = new Bundle();
        arguments.putStringArrayList("answers", answers);
        arguments.putBoolean("multiple", multiple);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The counted answers, by position.
     */
    public void setAnswers(ArrayList<Integer> chosen) {
        answers.clear();
        answers.addAll(chosen);
        show();
    }

    /**
     * The positions of the answers chosen now.
     */
    public ArrayList<Integer> getChecked() {
        ArrayList<Integer> checked = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).isChecked()) checked.add(i);
        }
        return checked;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Clearing first keeps indexes equal to positions when the view is recreated.
        boxes.clear();
        for (String answer : requireArguments().getStringArrayList("answers")) {
            CheckBox box = new CheckBox(inflater.getContext());
            box.setTag(answer);
            box.setOnCheckedChangeListener((button, checked) -> {
                // The nested setChecked(false) calls re-enter this listener with checked false and
                // return at once, so unchecking never cascades.
                if (!checked || requireArguments().getBoolean("multiple")) return;
                // one answer only: the others are unchecked
                for (CheckBox other : boxes) {
                    if (other != button) other.setChecked(false);
                }
            });
            boxes.add(box);
            layout.addView(box);
        }
        show();
        return layout;
    }

    private void show() {
        for (int i = 0; i < boxes.size(); i++) {
            // A box is only ever checked here, never unchecked, so the user's own choices remain.
            // With counted [0, 2] and three answers, boxes 0 and 2 get the mark; in single-choice
            // mode the listener then leaves only box 2 checked.
            boolean counted = answers.contains(i);
            // The tag keeps the plain answer text, so calling show again does not append the mark
            // twice.
            boxes.get(i).setText(boxes.get(i).getTag() + (counted ? " \u2713" : ""));
            if (counted) boxes.get(i).setChecked(true);
        }
    }
}
