package com.cymevo.ui.activities.aboutActivity;

import app.banner.BannerController;
import app.banner.IntentRouter;

/**
 * Writes injected dependencies straight into the activity's fields, so those fields must stay
 * non-private and in this package.
 */
public final class AboutActivityMembersInjector implements jc.a_2<AboutActivity> {

    public static void setBannerLoader(AboutActivity instance, BannerController bannerLoader) {
        instance.bannerLoader = bannerLoader;
    }

    public static void setMapNavigator(AboutActivity instance, IntentRouter mapNavigator) {
        instance.mapNavigator = mapNavigator;
    }
}
