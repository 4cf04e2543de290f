/*
 * Dagger module that builds a NotesPresenter for the notes activity, with the note service and two
 * DAOs.
 */
package modules;

import com.cymevo.retrofit.apiServices.NoteService;
import com.cymevo.roomDatabase.Database;
import com.cymevo.ui.activities.notesActivity.NotesActivity;

import dagger.Module;
import dagger.Provides;
import notes.NotesPresenter;

@Module
public class NotesPresenterModule {
    private final NotesActivity activity;

    public NotesPresenterModule(NotesActivity activity) {
        this.activity = activity;
    }

    /**
     * The note and presentation DAOs share one database, so the title lookup and the note storage
     * use the same store.
     */
    @Provides
    public NotesPresenter providePresenter(NoteService noteService, Database database) {
        return new NotesPresenter(activity, noteService, database.noteDao(), database.presentationDao());
    }
}
