package com.cymevo.ui.activities.menuActivity;

import chat.ChatState;

import dagger.MembersInjector;

import app.banner.IntentRouter;
import app.banner.ThemeColors;

/**
 * Assigns the injected fields directly, so those fields must stay non-private.
 */
public final class MoreActivityMembersInjector implements MembersInjector<MoreActivity> {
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
