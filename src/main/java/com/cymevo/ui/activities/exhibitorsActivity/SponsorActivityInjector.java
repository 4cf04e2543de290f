package com.cymevo.ui.activities.exhibitorsActivity;

import app.banner.BannerController;

import sponsors.SponsorPresenter;

/**
 * Dagger members injector for SponsorActivity. Each injectMembers call takes a BannerController
 * and a SponsorPresenter from their providers and stores them, banner controller first. They go
 * into the activity's package-private fields through static helpers that can also be called
 * directly.
 */
public final class SponsorActivityInjector implements dagger.MembersInjector<SponsorActivity> {
    private final javax.inject.Provider<BannerController> analyticsProvider;

    private final javax.inject.Provider<SponsorPresenter> presenterProvider;

    public SponsorActivityInjector(javax.inject.Provider<BannerController> analyticsProvider, javax.inject.Provider<SponsorPresenter> presenterProvider) {
        this.analyticsProvider = analyticsProvider;
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void injectMembers(SponsorActivity instance) {
        injectAnalytics(instance, analyticsProvider.get());
        injectPresenter(instance, presenterProvider.get());
    }

    /**
     * Despite its name, this writes the BannerController into the analyticsTracker field that
     * onResume uses for banner rotation.
     */
    public static void injectAnalytics(SponsorActivity instance, BannerController analytics) {
        instance.analyticsTracker = analytics;
    }

    public static void injectPresenter(SponsorActivity instance, SponsorPresenter presenter) {
        instance.presenter = presenter;
    }
}
