/*
 * Dagger module that gives each EventDetailsPresenter the event details activity as its view. It
 * also passes the conference service, the chat state and the preference store, all resolved by the
 * component.
 */
package modules;

import com.cymevo.retrofit.apiServices.ConferenceService;
import com.cymevo.ui.activities.eventPreviewActivity.EventDetailsActivity;

import app.banner.PreferenceStore;
import app.data.ChatState;
import dagger.Module;
import dagger.Provides;
import events.EventDetailsPresenter;

@Module
public class EventDetailsModule {
    private final EventDetailsActivity activity;

    public EventDetailsModule(EventDetailsActivity activity) {
        this.activity = activity;
    }

    /**
     * A new presenter is built on each injection, since no scope is declared.
     */
    @Provides
    public EventDetailsPresenter providePresenter(ConferenceService conferenceService, ChatState session, PreferenceStore prefs) {
        return new EventDetailsPresenter(activity, conferenceService, session, prefs);
    }
}
