/*
 * Adds a delegate-click callback to a click listener whose view clicks default to doing nothing.
 */
package listeners;

import com.cymevo.roomDatabase.models.Delegate;

public interface DelegateClickListener extends ViewClickListener {

    void onDelegateClick(Delegate delegate);
}
