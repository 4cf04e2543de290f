package k5;

import java.util.ArrayList;

/**
 * A page whose list can be filtered, refreshed and marked.
 */
public interface FilterableFragment {

    void applyFilter(String filterBy, Boolean isAsc, Boolean isByFullName);

    void refresh();

    void setSelection(ArrayList<Integer> selection);
}
