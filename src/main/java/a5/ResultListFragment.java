package a5;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * A voting's results as a list: the favoured answers, then the ignored ones.
 */
public class ResultListFragment extends Fragment {
    protected TextView text;
    protected String shown = "";

    public void showResults(List<String> favourite, List<String> ignored) {
        shown = String.join("\n", favourite) + (ignored.isEmpty() ? "" : "\n\n" + String.join("\n", ignored));
        if (text != null) text.setText(shown);
    }

    /**
     * The voting is over; the results stay shown.
     */
    public void close() {
        if (text != null) text.setEnabled(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = new TextView(inflater.getContext());
        text.setText(shown);
        return text;
    }
}
