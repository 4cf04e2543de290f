package com.cymevo.ui.activities.googleMap;

import jc.MembersInjector;

import app.banner.BannerController;

public final class MapsActivityInjector implements MembersInjector<MapsActivity> {
    /**
     * Writes the field directly, so bannerAdManager must not become private.
     */
    public static void injectBannerAdManager(MapsActivity mapsActivity, BannerController bannerController) {
        mapsActivity.bannerAdManager = bannerController;
    }
}
