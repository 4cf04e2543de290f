package com.cymevo.ui.activities.eventPreviewActivity;

import events.EventDetailsPresenter;

import app.banner.IntentRouter;

/**
 * Dagger members injector for EventDetailsActivity. On each injectMembers call it takes one
 * IntentRouter and one EventDetailsPresenter from their providers and writes them into the
 * activity's package-private fields, router first and then presenter. The static helpers let the
 * fields be set without a provider.
 */
public final class EventDetailsActivityInjector implements dagger.MembersInjector<EventDetailsActivity> {
    private final javax.inject.Provider<IntentRouter> routerProvider;

    private final javax.inject.Provider<EventDetailsPresenter> presenterProvider;

    public EventDetailsActivityInjector(javax.inject.Provider<IntentRouter> routerProvider, javax.inject.Provider<EventDetailsPresenter> presenterProvider) {
        this.routerProvider = routerProvider;
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void injectMembers(EventDetailsActivity instance) {
        injectRouter(instance, routerProvider.get());
        injectPresenter(instance, presenterProvider.get());
    }

    /**
     * Assigns the router that goBack uses to show the login dialog.
     */
    public static void injectRouter(EventDetailsActivity instance, IntentRouter router) {
        instance.router = router;
    }

    public static void injectPresenter(EventDetailsActivity instance,
            EventDetailsPresenter presenter) {
        instance.presenter = presenter;
    }
}
