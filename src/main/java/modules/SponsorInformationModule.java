/*
 * Dagger module that builds a SponsorInformationPresenter for the sponsor information activity. It
 * passes the conference service and the preference store, and takes the location DAO from the
 * shared database.
 */
package modules;

import com.cymevo.retrofit.apiServices.ConferenceService;
import com.cymevo.roomDatabase.Database;
import com.cymevo.ui.activities.sponsorInformationActivity.SponsorInformationActivity;

import app.banner.PreferenceStore;
import dagger.Module;
import dagger.Provides;
import sponsorInformation.SponsorInformationPresenter;

@Module
public class SponsorInformationModule {
    private final SponsorInformationActivity activity;

    public SponsorInformationModule(SponsorInformationActivity activity) {
        this.activity = activity;
    }

    /**
     * Only the location DAO is taken from the database; the other dependencies come from the
     * component as they are.
     */
    @Provides
    public SponsorInformationPresenter providePresenter(ConferenceService conferenceService, Database database, PreferenceStore prefs) {
        return new SponsorInformationPresenter(activity, conferenceService, database.locationDao(), prefs);
    }
}
