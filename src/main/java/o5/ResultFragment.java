package o5;

import java.util.ArrayList;
import java.util.List;

import a5.ResultListFragment;

/**
 * The results of the answers the user chose.
 */
public class ResultFragment extends ResultListFragment {
    private final ArrayList<Integer> selection = new ArrayList<>();

    @Override
    public void showResults(List<String> favourite, List<String> ignored) {
        super.showResults(favourite, ignored);
        showSelection();
    }

    /**
     * The positions, among the result lines, of the user's answers.
     */
    public void setSelection(ArrayList<Integer> ids) {
        selection.clear();
        selection.addAll(ids);
        showSelection();
    }

    private void showSelection() {
        List<String> chosen = new ArrayList<>();
        for (int id : selection) {
            if (id < lines.size()) chosen.add(lines.get(id));
        }
        adapter.setItems(chosen);
    }
}
