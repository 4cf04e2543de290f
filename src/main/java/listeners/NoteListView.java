/*
 * Callback asking the screen to confirm deleting the note at a list position.
 */
package listeners;

import com.cymevo.roomDatabase.models.Note;

public interface NoteListView {

    void confirmDelete(int position, Note note);
}
