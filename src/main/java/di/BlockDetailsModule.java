/*
 * Dagger module bound to one BlockDetailsActivity: it builds the SessionPresenter from the block,
 * presentation and location DAOs of the injected Database plus preferences, and a
 * DecorationFactory that uses the activity as its context.
 */
package di;

import com.cymevo.roomDatabase.Database;
import com.cymevo.ui.activities.blockDetailsActivity.BlockDetailsActivity;

import app.banner.PreferenceStore;
import dagger.Module;
import dagger.Provides;
import decorations.DecorationFactory;
import presenters.SessionPresenter;

@Module
public class BlockDetailsModule {
    private final BlockDetailsActivity activity;

    public BlockDetailsModule(BlockDetailsActivity activity) {
        this.activity = activity;
    }

    @Provides
    public SessionPresenter providePresenter(Database database, PreferenceStore prefs) {
        return new SessionPresenter(activity, database.blockDao(), database.presentationDao(), database.locationDao(), prefs);
    }

    @Provides
    public DecorationFactory provideDecorationFactory() {
        return new DecorationFactory(activity);
    }
}
