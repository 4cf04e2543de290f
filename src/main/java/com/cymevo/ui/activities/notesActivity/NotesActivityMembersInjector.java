/*
 * Dagger members injector that fetches a NotesPresenter from its provider on each injectMembers
 * call and writes it into the activity's package-private presenter field.
 */
package com.cymevo.ui.activities.notesActivity;

import notes.NotesPresenter;

public final class NotesActivityMembersInjector implements dagger.MembersInjector<NotesActivity> {
    private final javax.inject.Provider<NotesPresenter> presenterProvider;

    public NotesActivityMembersInjector(javax.inject.Provider<NotesPresenter> presenterProvider) {
        this.presenterProvider = presenterProvider;
    }

    @Override
    public void injectMembers(NotesActivity instance) {
        injectPresenter(instance, presenterProvider.get());
    }

  /**
   * A direct assignment with no null check.
   */
  public static void injectPresenter(NotesActivity instance, NotesPresenter presenter) {
    instance.presenter = presenter;
  }
}
