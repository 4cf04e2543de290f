package com.cymevo.ui.activities.blockDetailsActivity;

import presenters.SessionPresenter;

import decorations.DecorationFactory;

import app.banner.BannerController;
import app.banner.IntentRouter;
import app.banner.TimelinePresenter;

/**
 * Static setters, one per injected field, that write into the activity's package-private fields;
 * renaming or making those fields private breaks injection for this screen.
 */
public final class BlockDetailsActivityMembersInjector implements jc.a_2<BlockDetailsActivity> {

    public static void setBannerLoader(BlockDetailsActivity instance, BannerController bannerLoader) {
        instance.bannerLoader = bannerLoader;
    }

    public static void setMapHelper(BlockDetailsActivity instance, IntentRouter mapHelper) {
        instance.mapHelper = mapHelper;
    }

    public static void setPresenter(BlockDetailsActivity instance, SessionPresenter presenter) {
        instance.presenter = presenter;
    }

    public static void setDecorationFactory(BlockDetailsActivity instance, DecorationFactory decorationFactory) {
        instance.decorationFactory = decorationFactory;
    }

    public static void setPresentationHelper(BlockDetailsActivity instance,
            TimelinePresenter presentationHelper) {
        instance.presentationHelper = presentationHelper;
    }
}
