package com.cymevo.ui.activities.profileActivity;

import chat.ChatState;

import account.AccountPresenter;

import dagger.MembersInjector;

import room.RoomIdResolver;

import app.banner.MaterialFileManager;
import app.banner.PermissionDialogs;
import app.banner.ThemeColors;

public final class AccountActivity_MembersInjector implements MembersInjector<AccountActivity> {
    public static void injectSessionHelper(AccountActivity instance, RoomIdResolver sessionHelper) {
        instance.sessionHelper = sessionHelper;
    }

    public static void injectNavigator(AccountActivity instance, ThemeColors navigator) {
        instance.navigator = navigator;
    }

    public static void injectCoordinator(AccountActivity instance, MaterialFileManager coordinator) {
        instance.coordinator = coordinator;
    }

    public static void injectRouter(AccountActivity instance, PermissionDialogs router) {
        instance.router = router;
    }

    public static void injectAccountPresenter(AccountActivity instance, AccountPresenter accountPresenter) {
        instance.accountPresenter = accountPresenter;
    }

    public static void injectUserSession(AccountActivity instance, ChatState userSession) {
        instance.userSession = userSession;
    }
}
