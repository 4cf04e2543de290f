/*
 * Shows result lines in a list under a voting-over notice. showResults replaces the list's
 * contents with the favourite lines followed by the ignored ones, each group in the order given.
 * close may be called before or after the view exists: the closed flag is kept so onCreateView
 * sets the notice's visibility from it, and a notice that already exists is shown at once.
 */
package a5;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import adapters.RowAdapter;
import io.navus.timm2021.R;

/**
 * A question's results as a list: the answers chosen, most votes first, then the ones nobody chose.
 */
public class ResultListFragment extends Fragment {
    /**
     * Reused buffer for the combined lines; RowAdapter copies it on setItems, so clearing it on
     * the next call does not touch the rows already shown.
     */
    protected final List<String> lines = new ArrayList<>();
    /**
     * Each line becomes a row title with a null subtitle, so setTexts hides the subtitle.
     */
    protected final RowAdapter<String> adapter = new RowAdapter<String>(new ArrayList<>()) {
        @Override
        protected void bind(Row row, String line, int position) {
            row.setTexts(line, null);
        }
    };
    private TextView closedText;
    private boolean closed;

    public void showResults(List<String> favourite, List<String> ignored) {
        lines.clear();
        lines.addAll(favourite);
        lines.addAll(ignored);
        adapter.setItems(lines);
    }

    /**
     * The voting is over; the results stay shown.
     */
    public void close() {
        closed = true;
        // Null until onCreateView has run; in that case the flag set above decides visibility
        // later.
        if (closedText != null) closedText.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        closedText = new TextView(inflater.getContext());
        closedText.setText(R.string.voting_over);
        closedText.setVisibility(closed ? View.VISIBLE : View.GONE);
        layout.addView(closedText);
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        layout.addView(list);
        return layout;
    }
}
