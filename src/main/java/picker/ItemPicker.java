/*
 * Declares a callback for a picked Integer item whose default implementation ignores it.
 */
package picker;

public interface ItemPicker {

    interface Listener {

        default void onItemSelected(Integer item) {
        }
    }
}
