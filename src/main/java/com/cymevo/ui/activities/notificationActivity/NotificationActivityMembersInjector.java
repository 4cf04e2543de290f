package com.cymevo.ui.activities.notificationActivity;

import bus.EventBus;

import notifications.NotificationPresenter;

import app.banner.IntentRouter;

/**
 * Fields are assigned directly after construction. eventBus, presenter and notificationHandler
 * must stay package-visible and are unset before injection.
 */
public final class NotificationActivityMembersInjector implements jc.a_2<NotificationActivity> {
  public static void injectEventBus(NotificationActivity instance, EventBus eventBus) {
    instance.eventBus = eventBus;
  }

  public static void injectNotificationHandler(NotificationActivity instance,
      IntentRouter notificationHandler) {
    instance.notificationHandler = notificationHandler;
  }

  public static void injectPresenter(NotificationActivity instance,
      NotificationPresenter presenter) {
    instance.presenter = presenter;
  }
}
