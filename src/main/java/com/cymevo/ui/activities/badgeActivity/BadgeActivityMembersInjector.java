package com.cymevo.ui.activities.badgeActivity;

import badge.BadgePresenter;

import app.banner.BannerController;

/**
 * Writes injected dependencies into the activity's non-private fields.
 */
public final class BadgeActivityMembersInjector implements jc.a_2<BadgeActivity> {

    public static void setPresenter(BadgeActivity instance, BadgePresenter presenter) {
        instance.presenter = presenter;
    }

    public static void setBannerLoader(BadgeActivity instance, BannerController bannerLoader) {
        instance.bannerLoader = bannerLoader;
    }
}
