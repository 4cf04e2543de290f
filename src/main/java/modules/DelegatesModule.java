/*
 * Dagger module that builds a DelegatesPresenter for the delegates activity from the shared
 * database.
 */
package modules;

import com.cymevo.roomDatabase.Database;
import com.cymevo.ui.activities.delegatesListActivity.DelegatesActivity;

import dagger.Module;
import dagger.Provides;
import delegates.DelegatesPresenter;

@Module
public class DelegatesModule {
    private final DelegatesActivity activity;

    public DelegatesModule(DelegatesActivity activity) {
        this.activity = activity;
    }

    /**
     * Only the database's delegate DAO reaches the presenter, not the database itself.
     */
    @Provides
    public DelegatesPresenter providePresenter(Database database) {
        return new DelegatesPresenter(activity, database.delegateDao());
    }
}
