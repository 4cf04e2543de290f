package listeners;

import android.view.View;

/**
 * A click listener whose clicks do nothing unless the implementer says otherwise.
 */
public interface ViewClickListener extends View.OnClickListener {

    @Override
    default void onClick(View view) {
    }
}
