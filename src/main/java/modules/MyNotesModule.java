/*
 * Dagger module that builds a MyNotesPresenter for the my-notes activity, with the note service
 * and two DAOs.
 */
package modules;

import com.cymevo.retrofit.apiServices.NoteService;
import com.cymevo.roomDatabase.Database;
import com.cymevo.ui.activities.myNotesActivity.MyNotesActivity;

import dagger.Module;
import dagger.Provides;
import mynotes.MyNotesPresenter;

@Module
public class MyNotesModule {
    private final MyNotesActivity activity;

    public MyNotesModule(MyNotesActivity activity) {
        this.activity = activity;
    }

    /**
     * Both DAOs come from one database instance, so the presentations the presenter reads join the
     * notes it has just stored.
     */
    @Provides
    public MyNotesPresenter providePresenter(NoteService noteService, Database database) {
        return new MyNotesPresenter(activity, noteService, database.noteDao(), database.presentationDao());
    }
}
