/*
 * Provider of TimelinePresenter instances. Each get() resolves the PreferenceStore, TimelineDao,
 * EventTracker and TimelineService providers and hands the results to a new presenter.
 */
package app.banner;

import com.cymevo.retrofit.apiServices.TimelineService;
import com.cymevo.roomDatabase.dao.TimelineDao;

import javax.inject.Provider;

import app.tracking.EventTracker;

public final class TimelinePresenterFactory implements Provider<TimelinePresenter> {
    private final Provider<PreferenceStore> sessionProvider;

    private final Provider<TimelineDao> timelineDaoProvider;

    private final Provider<EventTracker> trackerProvider;

    private final Provider<TimelineService> serviceProvider;

    public TimelinePresenterFactory(Provider<PreferenceStore> sessionProvider,
                                    Provider<TimelineDao> timelineDaoProvider, Provider<EventTracker> trackerProvider,
                                    Provider<TimelineService> serviceProvider) {
        this.sessionProvider = sessionProvider;
        this.timelineDaoProvider = timelineDaoProvider;
        this.trackerProvider = trackerProvider;
        this.serviceProvider = serviceProvider;
    }

    @Override
    public TimelinePresenter get() {
        return newPresenter(sessionProvider.get(), timelineDaoProvider.get(), trackerProvider.get(),
                serviceProvider.get());
    }

    /**
     * Static shortcut for the constructor, with the providers in the same order.
     */
    public static TimelinePresenterFactory create(Provider<PreferenceStore> sessionProvider,
                                                  Provider<TimelineDao> timelineDaoProvider, Provider<EventTracker> trackerProvider,
                                                  Provider<TimelineService> serviceProvider) {
        return new TimelinePresenterFactory(sessionProvider, timelineDaoProvider, trackerProvider,
                serviceProvider);
    }

    /**
     * Builds the presenter directly from resolved dependencies, without going through any
     * provider.
     */
    public static TimelinePresenter newPresenter(PreferenceStore session, TimelineDao timelineDao,
                                                 EventTracker tracker,
                                                 TimelineService timelineService) {
        return new TimelinePresenter(session, timelineDao, tracker, timelineService);
    }
}
