/*
 * Assigns a MyNotesPresenter into MyNotesActivity. injectMembers takes one presenter from the
 * provider and passes it to the static injectPresenter, which writes the package-private field
 * directly.
 */
package com.cymevo.ui.activities.myNotesActivity;

import mynotes.MyNotesPresenter;

import dagger.MembersInjector;

public final class MyNotesActivityMembersInjector implements MembersInjector<MyNotesActivity> {
    private final javax.inject.Provider<MyNotesPresenter> presenterProvider;

    public MyNotesActivityMembersInjector(javax.inject.Provider<MyNotesPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void injectMembers(MyNotesActivity instance) {
        // The provider is asked once for each injection.
        injectPresenter(instance, presenterProvider.get());
    }

  public static void injectPresenter(MyNotesActivity instance, MyNotesPresenter presenter) {
    instance.presenter = presenter;
  }
}
