package a3;

import android.view.View;

public interface ItemActionListener {

    /**
     * The action button of an item was tapped; actionId names the item.
     */
    void onItemAction(int actionId, View view, boolean alternative);
}
