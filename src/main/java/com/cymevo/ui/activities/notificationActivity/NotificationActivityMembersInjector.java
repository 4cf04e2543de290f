/*
 * Dagger members injector for NotificationActivity that holds one provider per injected field.
 * injectMembers pulls an EventBus, an IntentRouter and a NotificationPresenter and assigns each
 * one to the activity's matching package-private field.
 */
package com.cymevo.ui.activities.notificationActivity;

import app.events.EventBus;

import notifications.NotificationPresenter;

import app.banner.IntentRouter;

public final class NotificationActivityMembersInjector implements dagger.MembersInjector<NotificationActivity> {
    private final javax.inject.Provider<EventBus> eventBusProvider;

    private final javax.inject.Provider<IntentRouter> notificationHandlerProvider;

    private final javax.inject.Provider<NotificationPresenter> presenterProvider;

    /**
     * Only stores the providers; no dependency is created until injectMembers runs.
     */
    public NotificationActivityMembersInjector(javax.inject.Provider<EventBus> eventBusProvider, javax.inject.Provider<IntentRouter> notificationHandlerProvider, javax.inject.Provider<NotificationPresenter> presenterProvider) {
        this.eventBusProvider = eventBusProvider;
        this.notificationHandlerProvider = notificationHandlerProvider;
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void injectMembers(NotificationActivity instance) {
        // get() is called once per provider on each injection, and each static method does a
        // single independent assignment, so the order has no effect.
        injectEventBus(instance, eventBusProvider.get());
        injectNotificationHandler(instance, notificationHandlerProvider.get());
        injectPresenter(instance, presenterProvider.get());
    }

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
