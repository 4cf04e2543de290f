/*
 * Runs a notes screen for one presentation. loadNotes remembers the presentation id, shows the
 * title from the local presentation DAO and fetches the notes, replacing the stored copies.
 * saveNote, createNote and deleteNote all act on that remembered id, so loadNotes must run first.
 * Service and DAO work runs on the IO scheduler, and results reach the view on the main thread.
 */
package notes;

import com.cymevo.MyApplication;
import com.cymevo.models.PresentationsFromList;
import com.cymevo.retrofit.apiServices.NoteService;
import com.cymevo.roomDatabase.dao.NoteDao;
import com.cymevo.roomDatabase.dao.PresentationDao;
import com.cymevo.roomDatabase.models.Note;

import java.util.Collections;
import java.util.List;

import io.navus.timm2021.R;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The notes of one presentation: read from the backend and kept locally, so they are also shown
 * offline.
 */
public class NotesPresenter {
    private NotesView view;
    private final NoteService noteService;
    private final NoteDao noteDao;
    private final PresentationDao presentationDao;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set by loadNotes and read by store, saveNote and createNote; before the first loadNotes it
     * is 0.
     */
    private int presentationId;

    public NotesPresenter(NotesView view, NoteService noteService, NoteDao noteDao, PresentationDao presentationDao) {
        this.view = view;
        this.noteService = noteService;
        this.noteDao = noteDao;
        this.presentationDao = presentationDao;
    }

    public void loadNotes(Integer presentationId) {
        this.presentationId = presentationId;
        // The header lookup runs apart from the notes request; if it fails, the error is only
        // logged.
        disposables.add(presentationDao.getByIds(Collections.singletonList(presentationId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(presentations -> {
                    // An id with no local presentation leaves the title and subtitle as they were.
                    if (presentations.isEmpty()) return;
                    view.showTitle(presentations.get(0).getTitle());
                    view.showSubtitle(presentations.get(0).getBlockTitle());
                }, MyApplication::logException));
        view.setRefreshing(true);
        // If the request or the local store step fails, the notes are read from the DAO instead.
        // Only a failure of that fallback reaches the error callback.
        disposables.add(noteService.getNotes(presentationId)
                .map(notes -> store(notes.getData()))
                .onErrorResumeNext(e -> noteDao.getByPresentation(presentationId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, e -> {
                    view.setRefreshing(false);
                    view.onError(e);
                }));
    }

    private List<Note> store(List<Note> notes) {
        // Only this presentation's stored notes are cleared before the insert, so notes deleted on
        // the server vanish locally while other presentations keep theirs.
        noteDao.clearPresentation(presentationId);
        noteDao.insertAll(notes);
        return notes;
    }

    private void show(List<Note> notes) {
        view.setRefreshing(false);
        view.showNotes(notes);
        // The empty list is still passed to showNotes; the empty text is shown in addition.
        if (notes.isEmpty()) view.showEmptyText(view.getContext().getString(R.string.no_notes));
    }

    /**
     * The note is appended to the view only after the service answers. On failure onError is
     * called and nothing is stored.
     */
    public void saveNote(String text) {
        disposables.add(noteService.addNote(presentationId, new Note(presentationId, text))
                .map(wrapper -> {
                    // Stores the server's copy of the created note, not the local draft, and wraps
                    // it as a one-item list for addNotes.
                    noteDao.insertAll(Collections.singletonList(wrapper.getData()));
                    return Collections.singletonList(wrapper.getData());
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(view::addNotes, view::onError));
    }

    /**
     * The presentation the notes belong to is opened.
     */
    public void createNote() {
        // Uses the single-id form of PresentationsFromList, built from the id that loadNotes
        // remembered.
        view.openPresentation(new PresentationsFromList(presentationId));
    }

    public void deleteNote(Note note) {
        // andThen starts the DAO delete only after the server delete completes, so a failed
        // request leaves the local row. On success the view is not told.
        disposables.add(noteService.deleteNote(note.getId())
                .andThen(Completable.fromAction(() -> noteDao.deleteAll(Collections.singletonList(note))))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> { }, view::onError));
    }

    /**
     * Disposing cancels pending work so no callback reaches the nulled view.
     */
    public void detachView() {
        disposables.dispose();
        view = null;
    }
}
