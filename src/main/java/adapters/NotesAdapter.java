/*
 * Shows each note's text over its creation date, formatted as a full date by DateFormatter.
 */
package adapters;

import com.cymevo.roomDatabase.models.Note;
import com.cymevo.utils.DateFormatter;

import java.util.List;

import app.banner.PreferenceStore;
import listeners.NoteListView;

/**
 * A long press asks to delete the note.
 */
public class NotesAdapter extends RowAdapter<Note> implements DateFormatter {
    private final NoteListView listener;
    private final PreferenceStore prefs;

    public NotesAdapter(List<Note> notes, NoteListView listener, PreferenceStore prefs) {
        super(notes);
        this.listener = listener;
        this.prefs = prefs;
    }

    @Override
    protected void bind(Row row, Note note, int position) {
        row.setTexts(note.getText(), formatToFullDate(note.getCreatedAt()));
        row.itemView.setOnLongClickListener(v -> {
            // The position is read when the press happens, so it reflects the row's place after
            // earlier removals; returning true consumes the press so no click follows it.
            listener.confirmDelete(row.getAdapterPosition(), note);
            return true;
        });
    }
}
