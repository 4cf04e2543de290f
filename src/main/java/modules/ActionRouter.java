/*
 * Dagger module that holds one event-list view and hands it to each MyEventsPresenter it provides.
 * The conference service comes from the component graph.
 */
package modules;

import com.cymevo.retrofit.apiServices.ConferenceService;

import dagger.Module;
import dagger.Provides;
import myevents.EventClickListener;
import myevents.MyEventsPresenter;

/**
 * The module of an event list screen.
 */
@Module
public class ActionRouter {
    private final EventClickListener view;

    public ActionRouter(EventClickListener view) {
        this.view = view;
    }

    /**
     * No scope is declared, so each injection builds a new presenter around the same view.
     */
    @Provides
    public MyEventsPresenter providePresenter(ConferenceService conferenceService) {
        return new MyEventsPresenter(view, conferenceService);
    }
}
