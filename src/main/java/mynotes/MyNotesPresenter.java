/*
 * Downloads all of the user's notes into the local note table, then reads the presentations with
 * notes from the local DAO. These go to an editor fragment, which is created on the first load and
 * updated afterwards. A failed download is turned into a plain flag, so the local read still runs.
 * The work runs on the IO scheduler, results arrive on the main thread, and detachView cancels
 * what is pending.
 */
package mynotes;

import com.cymevo.MyApplication;
import com.cymevo.retrofit.apiServices.NoteService;
import com.cymevo.roomDatabase.dao.NoteDao;
import com.cymevo.roomDatabase.dao.PresentationDao;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import notes.NoteEditorFragment;

/**
 * The presentations the user wrote notes on, shown in the screen's editor list. The user's notes
 * are read from the backend and kept locally; offline, the stored ones are shown.
 */
public class MyNotesPresenter {
    private MyNotesView view;
    private final NoteService noteService;
    private final NoteDao noteDao;
    private final PresentationDao presentationDao;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Created by the first successful load and reused after that, so later refreshes update one
     * fragment instead of showing another.
     */
    private NoteEditorFragment editor;

    public MyNotesPresenter(MyNotesView view, NoteService noteService, NoteDao noteDao, PresentationDao presentationDao) {
        this.view = view;
        this.noteService = noteService;
        this.noteDao = noteDao;
        this.presentationDao = presentationDao;
    }

    public void getPresentationWithNotes() {
        view.setRefreshing(true);
        disposables.add(noteService.getAllNotes()
                .map(notes -> {
                    // The whole local note set is cleared before the insert, so notes removed on
                    // the server also disappear locally.
                    noteDao.clear();
                    noteDao.insertAll(notes.getData());
                    // flatMap ignores this flag. Since a failed sync is turned into false right
                    // after, the local read runs whether the download succeeded or not.
                    return true;
                })
                .onErrorReturnItem(false)
                .flatMap(synced -> presentationDao.getWithNotes())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(presentations -> {
                    view.setRefreshing(false);
                    // The first result creates and shows the editor. Later ones, such as a second
                    // refresh, only replace its list through setPresentations.
                    if (editor == null) {
                        editor = NoteEditorFragment.newInstance(presentations);
                        view.showEditor(editor);
                    } else {
                        editor.setPresentations(presentations);
                    }
                }, e -> {
                    // A failed download was already turned into false, so errors here come from
                    // the local read; they are logged, not shown to the user.
                    view.setRefreshing(false);
                    MyApplication.logException(e);
                }));
    }

    /**
     * Cancels the pending chain so its callbacks never touch the nulled view.
     */
    public void detachView() {
        disposables.dispose();
        view = null;
    }
}
