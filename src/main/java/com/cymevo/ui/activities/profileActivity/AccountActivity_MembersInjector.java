/*
 * Dagger members injector that fills AccountActivity's six injected fields from providers. The
 * constructor stores one provider per field. injectMembers calls get on each provider and passes
 * the result to the matching static setter, in a fixed order. The setters write the activity's
 * package-visible fields directly, which works because this class is in the same package.
 */
package com.cymevo.ui.activities.profileActivity;

import app.data.ChatState;

import account.AccountPresenter;

import dagger.MembersInjector;

import rooms.RoomIdResolver;

import app.banner.MaterialFileManager;
import app.banner.PermissionDialogs;
import app.banner.ThemeColors;

public final class AccountActivity_MembersInjector implements MembersInjector<AccountActivity> {
    /**
     * It holds providers rather than instances, so no value is obtained until injectMembers runs,
     * once for each activity passed in.
     */
    private final javax.inject.Provider<RoomIdResolver> sessionHelperProvider;

    private final javax.inject.Provider<ThemeColors> navigatorProvider;

    private final javax.inject.Provider<MaterialFileManager> coordinatorProvider;

    private final javax.inject.Provider<PermissionDialogs> routerProvider;

    private final javax.inject.Provider<AccountPresenter> accountPresenterProvider;

    private final javax.inject.Provider<ChatState> userSessionProvider;

    public AccountActivity_MembersInjector(javax.inject.Provider<RoomIdResolver> sessionHelperProvider, javax.inject.Provider<ThemeColors> navigatorProvider, javax.inject.Provider<MaterialFileManager> coordinatorProvider, javax.inject.Provider<PermissionDialogs> routerProvider, javax.inject.Provider<AccountPresenter> accountPresenterProvider, javax.inject.Provider<ChatState> userSessionProvider) {
        this.sessionHelperProvider = sessionHelperProvider;
        this.navigatorProvider = navigatorProvider;
        this.coordinatorProvider = coordinatorProvider;
        this.routerProvider = routerProvider;
        this.accountPresenterProvider = accountPresenterProvider;
        this.userSessionProvider = userSessionProvider;
    }

    @Override
    public void injectMembers(AccountActivity instance) {
        // Whether each get returns a shared or a new object depends on the component's bindings,
        // not on this class.
        injectSessionHelper(instance, sessionHelperProvider.get());
        injectNavigator(instance, navigatorProvider.get());
        injectCoordinator(instance, coordinatorProvider.get());
        injectRouter(instance, routerProvider.get());
        injectAccountPresenter(instance, accountPresenterProvider.get());
        injectUserSession(instance, userSessionProvider.get());
    }

    /**
     * The static setters can be called without an injector instance; each one overwrites whatever
     * the field already held.
     */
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
