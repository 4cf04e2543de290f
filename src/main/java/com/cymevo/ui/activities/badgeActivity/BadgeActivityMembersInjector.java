/*
 * Fills the badge screen's package-private presenter and banner controller fields. injectMembers
 * takes one value from each provider, presenter first, and passes it to the matching static
 * setter; each setter can also be called alone to set one field. The fields cannot be private,
 * since the setters write them directly.
 */
package com.cymevo.ui.activities.badgeActivity;

import badge.BadgePresenter;

import app.banner.BannerController;

public final class BadgeActivityMembersInjector implements dagger.MembersInjector<BadgeActivity> {
    private final javax.inject.Provider<BadgePresenter> presenterProvider;

    private final javax.inject.Provider<BannerController> bannerLoaderProvider;

    public BadgeActivityMembersInjector(javax.inject.Provider<BadgePresenter> presenterProvider, javax.inject.Provider<BannerController> bannerLoaderProvider) {
        this.presenterProvider = presenterProvider;
        this.bannerLoaderProvider = bannerLoaderProvider;
    }

    @Override
    public void injectMembers(BadgeActivity instance) {
        setPresenter(instance, presenterProvider.get());
        setBannerLoader(instance, bannerLoaderProvider.get());
    }

    public static void setPresenter(BadgeActivity instance, BadgePresenter presenter) {
        instance.presenter = presenter;
    }

    public static void setBannerLoader(BadgeActivity instance, BannerController bannerLoader) {
        instance.bannerLoader = bannerLoader;
    }
}
