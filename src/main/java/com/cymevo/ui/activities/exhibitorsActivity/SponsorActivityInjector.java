package com.cymevo.ui.activities.exhibitorsActivity;

import app.banner.BannerController;

import sponsors.SponsorPresenter;

/**
 * Fills the package-private analyticsTracker and presenter fields, which therefore cannot be made
 * private.
 */
public final class SponsorActivityInjector implements jc.a_2<SponsorActivity> {
    public static void injectAnalytics(SponsorActivity instance, BannerController analytics) {
        instance.analyticsTracker = analytics;
    }

    public static void injectPresenter(SponsorActivity instance, SponsorPresenter presenter) {
        instance.presenter = presenter;
    }
}
