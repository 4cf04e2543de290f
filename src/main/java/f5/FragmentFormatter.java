package f5;

import k5.FilterableFragment;

/**
 * A filterable page that formats its items.
 */
public interface FragmentFormatter extends FilterableFragment {
}
