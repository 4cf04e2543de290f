/*
 * Assigns a MyEventsPresenter into MyEventsActivity. injectMembers takes one presenter from the
 * provider and hands it to the static injectPresenter, which writes the package-private field
 * directly.
 */
package com.cymevo.ui.activities.myEventsActivity;

import myevents.MyEventsPresenter;

import dagger.MembersInjector;

public final class MyEventsActivityMembersInjector implements MembersInjector<MyEventsActivity> {
    private final javax.inject.Provider<MyEventsPresenter> presenterProvider;

    public MyEventsActivityMembersInjector(javax.inject.Provider<MyEventsPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void injectMembers(MyEventsActivity instance) {
        // The provider is asked once for each injection.
        injectPresenter(instance, presenterProvider.get());
    }

  public static void injectPresenter(MyEventsActivity instance, MyEventsPresenter presenter) {
    instance.presenter = presenter;
  }
}
