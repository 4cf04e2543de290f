/*
 * Fills the activity's injected banner controller field: injectMembers takes one instance from the
 * provider per call and passes it to the static helper, which writes the package-private field
 * directly.
 */
package com.cymevo.ui.activities.googleMap;

import dagger.MembersInjector;

import app.banner.BannerController;

public final class MapsActivityInjector implements MembersInjector<MapsActivity> {
    private final javax.inject.Provider<BannerController> bannerAdManagerProvider;

    public MapsActivityInjector(javax.inject.Provider<BannerController> bannerAdManagerProvider) {
        this.bannerAdManagerProvider = bannerAdManagerProvider;
    }

    @Override
    public void injectMembers(MapsActivity instance) {
        injectBannerAdManager(instance, bannerAdManagerProvider.get());
    }

    public static void injectBannerAdManager(MapsActivity mapsActivity, BannerController bannerController) {
        mapsActivity.bannerAdManager = bannerController;
    }
}
