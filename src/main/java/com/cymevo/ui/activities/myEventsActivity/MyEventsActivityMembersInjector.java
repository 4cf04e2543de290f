package com.cymevo.ui.activities.myEventsActivity;

import myevents.MyEventsPresenter;

import dagger.MembersInjector;

/**
 * Sets the injected presenter field, so that field must stay non-private.
 */
public final class MyEventsActivityMembersInjector implements MembersInjector<MyEventsActivity> {
  public static void injectPresenter(MyEventsActivity instance, MyEventsPresenter presenter) {
    instance.presenter = presenter;
  }
}
