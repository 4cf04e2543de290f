/*
 * Contract of the my-notes screen: it hosts the editor, opens a presentation's notes and shows
 * refreshing; view clicks default to doing nothing.
 */
package mynotes;

import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.pojo.SlotPresentation;

import java.util.List;

import listeners.ViewClickListener;
import notes.NoteEditorFragment;

public interface MyNotesView extends ViewClickListener {

    void showEditor(NoteEditorFragment fragment);

    void openNotes(PresentationsFromList presentation);

    void setRefreshing(boolean refreshing);
}
