/*
 * Assigns the six injected fields of a HomeActivity. The constructor keeps one provider per field,
 * and injectMembers asks each provider for a value once per call. Each value goes to the matching
 * static helper, which writes the package-private field directly. The calls run in a fixed order:
 * ad manager, event bus, router, data manager, item differ, then timeline presenter. Whether a
 * provider returns a new or a shared instance is decided by the provider, not here.
 */
package com.cymevo.ui.activities.homeActivity;

import app.events.EventBus;

import dagger.MembersInjector;

import r3.DataManager;

import app.banner.BannerController;
import app.banner.IntentRouter;
import app.banner.TimelinePresenter;

import x4.ItemDiffer;

public final class HomeActivityInjector implements MembersInjector<HomeActivity> {
    private final javax.inject.Provider<BannerController> adManagerProvider;

    private final javax.inject.Provider<EventBus> eventBusProvider;

    private final javax.inject.Provider<IntentRouter> dialogsProvider;

    private final javax.inject.Provider<DataManager> dataManagerProvider;

    private final javax.inject.Provider<ItemDiffer> recommendationsAdapterProvider;

    private final javax.inject.Provider<TimelinePresenter> navigatorProvider;

    /**
     * Providers are stored as given; none of them is called until injectMembers runs.
     */
    public HomeActivityInjector(javax.inject.Provider<BannerController> adManagerProvider, javax.inject.Provider<EventBus> eventBusProvider, javax.inject.Provider<IntentRouter> dialogsProvider, javax.inject.Provider<DataManager> dataManagerProvider, javax.inject.Provider<ItemDiffer> recommendationsAdapterProvider, javax.inject.Provider<TimelinePresenter> navigatorProvider) {
        this.adManagerProvider = adManagerProvider;
        this.eventBusProvider = eventBusProvider;
        this.dialogsProvider = dialogsProvider;
        this.dataManagerProvider = dataManagerProvider;
        this.recommendationsAdapterProvider = recommendationsAdapterProvider;
        this.navigatorProvider = navigatorProvider;
    }

    @Override
    public void injectMembers(HomeActivity instance) {
        injectAdManager(instance, adManagerProvider.get());
        injectEventBus(instance, eventBusProvider.get());
        injectDialogs(instance, dialogsProvider.get());
        injectDataManager(instance, dataManagerProvider.get());
        injectRecommendationsAdapter(instance, recommendationsAdapterProvider.get());
        injectNavigator(instance, navigatorProvider.get());
    }

    /**
     * The static helpers can be called on their own to set one field without touching the others.
     */
    public static void injectAdManager(HomeActivity homeActivity, BannerController bannerController) {
        homeActivity.adManager = bannerController;
    }

    public static void injectEventBus(HomeActivity homeActivity, EventBus eventBus) {
        homeActivity.eventBus = eventBus;
    }

    public static void injectDialogs(HomeActivity homeActivity, IntentRouter intentRouter) {
        homeActivity.dialogs = intentRouter;
    }

    public static void injectDataManager(HomeActivity homeActivity, DataManager dataManager) {
        homeActivity.dataManager = dataManager;
    }

    public static void injectRecommendationsAdapter(HomeActivity homeActivity, ItemDiffer itemDiffer) {
        homeActivity.recommendationsAdapter = itemDiffer;
    }

    public static void injectNavigator(HomeActivity homeActivity, TimelinePresenter timelinePresenter) {
        homeActivity.navigator = timelinePresenter;
    }
}
