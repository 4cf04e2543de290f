package com.cymevo.ui.activities.homeActivity;

import d3.EventBus;

import jc.MembersInjector;

import r3.DataManager;

import app.banner.BannerController;
import app.banner.IntentRouter;
import app.banner.TimelinePresenter;

import x4.ItemDiffer;

public final class HomeActivityInjector implements MembersInjector<HomeActivity> {
    public static void injectAdManager(HomeActivity homeActivity, BannerController bannerController) {
        homeActivity.adManager = bannerController;
    }

    public static void injectEventBus(HomeActivity homeActivity, EventBus eventBus) {
        homeActivity.eventBus = eventBus;
    }

    public static void injectDialogs(HomeActivity homeActivity, IntentRouter intentRouter) {
        homeActivity.dialogs = intentRouter;
    }

    public static void injectDataManager(HomeActivity homeActivity, DataManager dataManager) {
        homeActivity.dataManager = dataManager;
    }

    public static void injectRecommendationsAdapter(HomeActivity homeActivity, ItemDiffer itemDiffer) {
        homeActivity.recommendationsAdapter = itemDiffer;
    }

    public static void injectNavigator(HomeActivity homeActivity, TimelinePresenter timelinePresenter) {
        homeActivity.navigator = timelinePresenter;
    }
}
