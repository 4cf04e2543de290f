/*
 * Provider of ActionRouter instances. Each get() pulls a TimelineService, PreferenceStore,
 * EventTracker, PresentationStore and ChatState from their providers and passes them, in that
 * order, to a new ActionRouter.
 */
package app.banner;

import app.data.ChatState;
import com.cymevo.retrofit.apiServices.TimelineService;

import javax.inject.Provider;

import app.tracking.EventTracker;

import presenters.PresentationStore;

public final class ProvidedPresenterFactory implements Provider<ActionRouter> {
    private final Provider<TimelineService> timelineServiceProvider;

    private final Provider<PreferenceStore> sessionProvider;

    private final Provider<EventTracker> trackerProvider;

    private final Provider<PresentationStore> storeProvider;

    private final Provider<ChatState> tokenStoreProvider;

    public ProvidedPresenterFactory(Provider<TimelineService> timelineServiceProvider,
                                    Provider<PreferenceStore> sessionProvider, Provider<EventTracker> trackerProvider,
                                    Provider<PresentationStore> storeProvider,
                                    Provider<ChatState> tokenStoreProvider) {
        this.timelineServiceProvider = timelineServiceProvider;
        this.sessionProvider = sessionProvider;
        this.trackerProvider = trackerProvider;
        this.storeProvider = storeProvider;
        this.tokenStoreProvider = tokenStoreProvider;
    }

    @Override
    public ActionRouter get() {
        return newHelper(timelineServiceProvider.get(), sessionProvider.get(),
                trackerProvider.get(), storeProvider.get(), tokenStoreProvider.get());
    }

    /**
     * Static shortcut for the constructor, taking the same five providers in the same order.
     */
    public static ProvidedPresenterFactory create(Provider<TimelineService> timelineServiceProvider,
                                                  Provider<PreferenceStore> sessionProvider, Provider<EventTracker> trackerProvider,
                                                  Provider<PresentationStore> storeProvider,
                                                  Provider<ChatState> tokenStoreProvider) {
        return new ProvidedPresenterFactory(timelineServiceProvider, sessionProvider, trackerProvider,
                storeProvider, tokenStoreProvider);
    }

    /**
     * Creates the router directly from resolved dependencies, without going through any provider.
     * The argument order matches the ActionRouter constructor.
     */
    public static ActionRouter newHelper(TimelineService timelineService, PreferenceStore session,
                                         EventTracker tracker,
                                         PresentationStore store, ChatState tokenStore) {
        return new ActionRouter(timelineService, session, tracker, store, tokenStore);
    }
}
