/*
 * Dagger module for the home screen that builds a DataManager and an ItemDiffer.
 */
package t2;

import com.cymevo.retrofit.apiServices.ConferenceService;
import com.cymevo.roomDatabase.Database;
import com.cymevo.ui.activities.homeActivity.HomeActivity;

import app.banner.PreferenceStore;
import app.events.EventBus;
import dagger.Module;
import dagger.Provides;
import r3.DataManager;
import x4.ItemDiffer;

@Module
public class DaoModule {
    private final HomeActivity activity;

    public DaoModule(HomeActivity activity) {
        this.activity = activity;
    }

    @Provides
    public DataManager provideDataManager(PreferenceStore prefs, ConferenceService conferenceService, Database database, EventBus eventBus) {
        // The activity fills two constructor parameters of DataManager. Only the presentation and
        // news DAOs of the database are handed over.
        return new DataManager(activity, activity, prefs, conferenceService, database.presentationDao(), database.newsDao(), eventBus);
    }

    @Provides
    public ItemDiffer provideItemDiffer() {
        return new ItemDiffer();
    }
}
