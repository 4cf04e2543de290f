/*
 * Lists presentations in a RecyclerView built in code, binding the rows through a RowAdapter. The
 * presenter creates the fragment with a first list and later pushes new lists through
 * setPresentations. These may come before or after the view exists, and each one reports the count
 * to the host activity. Tapping a row hands the host every listed presentation id together with
 * the tapped position.
 */
package notes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.pojo.SlotPresentation;

import java.util.ArrayList;
import java.util.List;

import adapters.RowAdapter;
import mynotes.MyNotesView;

/**
 * The presentations with notes; picking one opens its notes.
 */
public class NoteEditorFragment extends Fragment {
    /**
     * Filled by newInstance and setPresentations and passed to the adapter when the view is built,
     * so items set before then are still shown.
     */
    private final List<SlotPresentation> presentations = new ArrayList<>();
    private RowAdapter<SlotPresentation> adapter;
    private NoteEditorListener listener;

    public interface NoteEditorListener {

        /**
         * How many presentations have notes.
         */
        default void updateNoteCount(Integer count) {
        }
    }

    /**
     * Copies the given presentations into the field; the caller's list object is not kept.
     */
    public static NoteEditorFragment newInstance(List<SlotPresentation> presentations) {
        NoteEditorFragment fragment = new NoteEditorFragment();
        fragment.presentations.addAll(presentations);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement NoteEditorListener, otherwise this cast throws
        // ClassCastException on attach.
        listener = (NoteEditorListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // An anonymous RowAdapter binds each row's title and block title, and sets its click
        // handler.
        adapter = new RowAdapter<SlotPresentation>(presentations) {
            @Override
            protected void bind(Row row, SlotPresentation presentation, int position) {
                row.setTexts(presentation.getTitle(), presentation.getBlockTitle());
                // The position is read when the row is clicked, not when it is bound, so it
                // follows later changes to the list.
                row.itemView.setOnClickListener(v -> openNotes(row.getAdapterPosition()));
            }
        };
        list.setAdapter(adapter);
        // The count is reported here as well, because a setPresentations call made before attach
        // found no listener.
        listener.updateNoteCount(presentations.size());
        return list;
    }

    /**
     * Adapter and listener are null-checked because the presenter may call this before the
     * fragment is attached or its view is created.
     */
    public void setPresentations(List<SlotPresentation> newPresentations) {
        presentations.clear();
        presentations.addAll(newPresentations);
        if (adapter != null) adapter.setItems(newPresentations);
        if (listener != null) listener.updateNoteCount(newPresentations.size());
    }

    /**
     * Sends the ids of all rows in adapter order with the tapped index: rows with ids 7, 3 and 9
     * tapped at the second row give ids [7, 3, 9] and position 1. The host activity must implement
     * MyNotesView.
     */
    private void openNotes(int position) {
        List<Integer> ids = new ArrayList<>();
        for (SlotPresentation presentation : adapter.getItems()) ids.add(presentation.getId());
        ((MyNotesView) requireActivity()).openNotes(new PresentationsFromList(ids, position));
    }
}
