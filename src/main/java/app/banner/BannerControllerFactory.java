package app.banner;

import com.cymevo.retrofit.apiServices.BannerService;

import ge.a_2;

import tracking.EventTracker;

/**
 * Builds a new BannerController on every get() from the current value of each of the four
 * providers. Nothing is cached here.
 */
public final class BannerControllerFactory implements a_2<BannerController> {
    private final a_2<PreferenceStore> settingsProvider;

    private final a_2<EventTracker> trackerProvider;

    private final a_2<BannerService> bannerServiceProvider;

    private final a_2<ActionRouter> actionRouterProvider;

    public BannerControllerFactory(a_2<PreferenceStore> settingsProvider, a_2<EventTracker> trackerProvider, a_2<BannerService> bannerServiceProvider, a_2<ActionRouter> actionRouterProvider) {
        this.settingsProvider = settingsProvider;
        this.trackerProvider = trackerProvider;
        this.bannerServiceProvider = bannerServiceProvider;
        this.actionRouterProvider = actionRouterProvider;
    }

    public static BannerControllerFactory create(a_2<PreferenceStore> settingsProvider, a_2<EventTracker> trackerProvider, a_2<BannerService> bannerServiceProvider, a_2<ActionRouter> actionRouterProvider) {
        return new BannerControllerFactory(settingsProvider, trackerProvider, bannerServiceProvider, actionRouterProvider);
    }

    /**
     * Constructs directly from ready values, bypassing the providers.
     */
    public static BannerController newInstance(PreferenceStore settings, EventTracker tracker, BannerService bannerService, ActionRouter actionRouter) {
        return new BannerController(settings, tracker, bannerService, actionRouter);
    }

    @Override
    public BannerController get() {
        return newInstance(this.settingsProvider.get(), this.trackerProvider.get(), this.bannerServiceProvider.get(), this.actionRouterProvider.get());
    }
}
