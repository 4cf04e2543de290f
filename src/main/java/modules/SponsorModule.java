/*
 * Dagger module that builds a SponsorPresenter for the sponsor activity from the shared database.
 */
package modules;

import com.cymevo.roomDatabase.Database;
import com.cymevo.ui.activities.exhibitorsActivity.SponsorActivity;

import dagger.Module;
import dagger.Provides;
import sponsors.SponsorPresenter;

@Module
public class SponsorModule {
    private final SponsorActivity activity;

    public SponsorModule(SponsorActivity activity) {
        this.activity = activity;
    }

    /**
     * The presenter receives only the sponsor DAO.
     */
    @Provides
    public SponsorPresenter providePresenter(Database database) {
        return new SponsorPresenter(activity, database.sponsorDao());
    }
}
