/*
 * Declares a tab-selection callback whose default implementation ignores the selected tab.
 */
package k5;

public interface TabBar {

    interface OnTabSelectedListener {

        default void onTabSelected(Integer tab) {
        }
    }
}
