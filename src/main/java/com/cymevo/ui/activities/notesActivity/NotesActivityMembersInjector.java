package com.cymevo.ui.activities.notesActivity;

import notes.NotesPresenter;

public final class NotesActivityMembersInjector implements jc.a_2<NotesActivity> {
  /**
   * Writes the package-private field directly, so presenter must not become private.
   */
  public static void injectPresenter(NotesActivity instance, NotesPresenter presenter) {
    instance.presenter = presenter;
  }
}
