package o5;

import java.util.ArrayList;

import a5.ResultListFragment;

/**
 * A voting's results with the answers the user chose marked.
 */
public class ResultFragment extends ResultListFragment {
    private final ArrayList<Integer> selection = new ArrayList<>();

    public void setSelection(ArrayList<Integer> ids) {
        selection.clear();
        selection.addAll(ids);
        if (text != null) text.setText(shown + "\n" + selection);
    }
}
