/*
 * Receives the delegate list that DelegatesPresenter loads.
 */
package delegates;

import com.cymevo.roomDatabase.models.Delegate;

import java.util.List;

public interface DelegatesView {

    void showDelegates(List<Delegate> delegates);
}
