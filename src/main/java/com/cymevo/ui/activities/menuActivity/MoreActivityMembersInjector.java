/*
 * Copies a theme-color source, an intent router and a chat session into MoreActivity's injectable
 * fields. injectMembers takes one instance from each provider, in the order resources, navigator,
 * session. The static inject methods assign a single field each, so they can also be called
 * directly with a known value.
 */
package com.cymevo.ui.activities.menuActivity;

import app.data.ChatState;

import dagger.MembersInjector;

import app.banner.IntentRouter;
import app.banner.ThemeColors;

public final class MoreActivityMembersInjector implements MembersInjector<MoreActivity> {
    private final javax.inject.Provider<ThemeColors> resourcesProvider;

    private final javax.inject.Provider<IntentRouter> navigatorProvider;

    private final javax.inject.Provider<ChatState> sessionProvider;

    public MoreActivityMembersInjector(javax.inject.Provider<ThemeColors> resourcesProvider, javax.inject.Provider<IntentRouter> navigatorProvider, javax.inject.Provider<ChatState> sessionProvider) {
        this.resourcesProvider = resourcesProvider;
        this.navigatorProvider = navigatorProvider;
        this.sessionProvider = sessionProvider;
    }

    @Override
    public void injectMembers(MoreActivity instance) {
        // Each provider is asked once per injectMembers call; whether it returns a new or shared
        // instance depends on how it was bound.
        injectResources(instance, resourcesProvider.get());
        injectNavigator(instance, navigatorProvider.get());
        injectSession(instance, sessionProvider.get());
    }

  /**
   * Writes straight into the package-private field, which is why this class must share
   * MoreActivity's package.
   */
  public static void injectResources(MoreActivity instance, ThemeColors resources) {
    instance.resources = resources;
  }

  public static void injectNavigator(MoreActivity instance, IntentRouter navigator) {
    instance.navigator = navigator;
  }

  public static void injectSession(MoreActivity instance, ChatState session) {
    instance.session = session;
  }
}
