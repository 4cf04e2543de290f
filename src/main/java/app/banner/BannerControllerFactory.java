/*
 * Supplies BannerController instances from four injected providers. get pulls a value from each
 * provider and builds a new controller on every call, while newInstance does the same from values
 * already in hand; whether dependencies are shared across controllers depends on what the
 * providers return.
 */
package app.banner;

import com.cymevo.retrofit.apiServices.BannerService;

import javax.inject.Provider;

import app.tracking.EventTracker;

public final class BannerControllerFactory implements Provider<BannerController> {
    /**
     * Providers are only asked for values inside get, so nothing is resolved when the factory is
     * created.
     */
    private final Provider<PreferenceStore> settingsProvider;

    private final Provider<EventTracker> trackerProvider;

    private final Provider<BannerService> bannerServiceProvider;

    private final Provider<ActionRouter> actionRouterProvider;

    public BannerControllerFactory(Provider<PreferenceStore> settingsProvider, Provider<EventTracker> trackerProvider, Provider<BannerService> bannerServiceProvider, Provider<ActionRouter> actionRouterProvider) {
        this.settingsProvider = settingsProvider;
        this.trackerProvider = trackerProvider;
        this.bannerServiceProvider = bannerServiceProvider;
        this.actionRouterProvider = actionRouterProvider;
    }

    /**
     * Static equivalent of the constructor.
     */
    public static BannerControllerFactory create(Provider<PreferenceStore> settingsProvider, Provider<EventTracker> trackerProvider, Provider<BannerService> bannerServiceProvider, Provider<ActionRouter> actionRouterProvider) {
        return new BannerControllerFactory(settingsProvider, trackerProvider, bannerServiceProvider, actionRouterProvider);
    }

    public static BannerController newInstance(PreferenceStore settings, EventTracker tracker, BannerService bannerService, ActionRouter actionRouter) {
        return new BannerController(settings, tracker, bannerService, actionRouter);
    }

    @Override
    public BannerController get() {
        return newInstance(this.settingsProvider.get(), this.trackerProvider.get(), this.bannerServiceProvider.get(), this.actionRouterProvider.get());
    }
}
