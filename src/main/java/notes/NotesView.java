/*
 * Contract of the notes screen: header texts, refreshing, empty text, replacing or appending
 * notes, opening the presentation and errors, plus a context.
 */
package notes;

import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.models.Note;

import java.util.List;

import app.contract.ContextProvider;

public interface NotesView extends ContextProvider {

    void showTitle(String title);

    void showSubtitle(String subtitle);

    void showEmptyText(String text);

    void setRefreshing(boolean refreshing);

    void openPresentation(PresentationsFromList presentation);

    void showNotes(List<Note> notes);

    void addNotes(List<Note> notes);

    void onError(Throwable throwable);
}
