/*
 * Fills the five package-private dependency fields of the block details screen: the banner
 * controller, the router used for directions, the session presenter, the decoration factory for
 * the presentations list and the timeline helper used on selection. injectMembers takes one value
 * from each provider and passes it to the matching static setter.
 */
package com.cymevo.ui.activities.blockDetailsActivity;

import presenters.SessionPresenter;

import decorations.DecorationFactory;

import app.banner.BannerController;
import app.banner.IntentRouter;
import app.banner.TimelinePresenter;

public final class BlockDetailsActivityMembersInjector implements dagger.MembersInjector<BlockDetailsActivity> {
    private final javax.inject.Provider<BannerController> bannerLoaderProvider;

    private final javax.inject.Provider<IntentRouter> mapHelperProvider;

    private final javax.inject.Provider<SessionPresenter> presenterProvider;

    private final javax.inject.Provider<DecorationFactory> decorationFactoryProvider;

    private final javax.inject.Provider<TimelinePresenter> presentationHelperProvider;

    public BlockDetailsActivityMembersInjector(javax.inject.Provider<BannerController> bannerLoaderProvider, javax.inject.Provider<IntentRouter> mapHelperProvider, javax.inject.Provider<SessionPresenter> presenterProvider, javax.inject.Provider<DecorationFactory> decorationFactoryProvider, javax.inject.Provider<TimelinePresenter> presentationHelperProvider) {
        this.bannerLoaderProvider = bannerLoaderProvider;
        this.mapHelperProvider = mapHelperProvider;
        this.presenterProvider = presenterProvider;
        this.decorationFactoryProvider = decorationFactoryProvider;
        this.presentationHelperProvider = presentationHelperProvider;
    }

    @Override
    public void injectMembers(BlockDetailsActivity instance) {
        setBannerLoader(instance, bannerLoaderProvider.get());
        setMapHelper(instance, mapHelperProvider.get());
        setPresenter(instance, presenterProvider.get());
        setDecorationFactory(instance, decorationFactoryProvider.get());
        setPresentationHelper(instance, presentationHelperProvider.get());
    }

    /**
     * Each static setter writes one field directly, so the fields must stay non-private. A setter
     * can be used on its own to replace a single dependency.
     */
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
