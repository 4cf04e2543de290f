package com.cymevo.ui.activities.myNotesActivity;

import mynotes.MyNotesPresenter;

import dagger.MembersInjector;

/**
 * Sets the injected presenter field, so that field must stay non-private.
 */
public final class MyNotesActivityMembersInjector implements MembersInjector<MyNotesActivity> {
  public static void injectPresenter(MyNotesActivity instance, MyNotesPresenter presenter) {
    instance.presenter = presenter;
  }
}
