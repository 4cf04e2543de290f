/*
 * Writes the about screen's dependencies into its package-private fields. injectMembers takes one
 * value from each provider and hands it to a static setter, so the banner controller and then the
 * router are set on every call. The fields must stay non-private because the setters assign them
 * directly from this package.
 */
package com.cymevo.ui.activities.aboutActivity;

import app.banner.BannerController;
import app.banner.IntentRouter;

public final class AboutActivityMembersInjector implements dagger.MembersInjector<AboutActivity> {
    private final javax.inject.Provider<BannerController> bannerLoaderProvider;

    private final javax.inject.Provider<IntentRouter> mapNavigatorProvider;

    public AboutActivityMembersInjector(javax.inject.Provider<BannerController> bannerLoaderProvider, javax.inject.Provider<IntentRouter> mapNavigatorProvider) {
        this.bannerLoaderProvider = bannerLoaderProvider;
        this.mapNavigatorProvider = mapNavigatorProvider;
    }

    @Override
    public void injectMembers(AboutActivity instance) {
        setBannerLoader(instance, bannerLoaderProvider.get());
        setMapNavigator(instance, mapNavigatorProvider.get());
    }

    public static void setBannerLoader(AboutActivity instance, BannerController bannerLoader) {
        instance.bannerLoader = bannerLoader;
    }

    public static void setMapNavigator(AboutActivity instance, IntentRouter mapNavigator) {
        instance.mapNavigator = mapNavigator;
    }
}
