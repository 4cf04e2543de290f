package com.cymevo.ui.activities.eventPreviewActivity;

import events.EventDetailsPresenter;

import app.banner.IntentRouter;

/**
 * Static setters fill the package-private router and presenter fields, so neither field can become
 * private.
 */
public final class EventDetailsActivityInjector implements jc.a_2<EventDetailsActivity> {
    public static void injectRouter(EventDetailsActivity instance, IntentRouter router) {
        instance.router = router;
    }

    public static void injectPresenter(EventDetailsActivity instance,
            EventDetailsPresenter presenter) {
        instance.presenter = presenter;
    }
}
