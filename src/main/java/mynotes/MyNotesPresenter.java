package mynotes;

import com.cymevo.MyApplication;
import com.cymevo.roomDatabase.dao.PresentationDao;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import notes.NoteEditorFragment;

/**
 * The presentations the user wrote notes on, shown in the screen's editor list.
 */
public class MyNotesPresenter {
    private MyNotesView view;
    private final PresentationDao presentationDao;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private NoteEditorFragment editor;

    public MyNotesPresenter(MyNotesView view, PresentationDao presentationDao) {
        this.view = view;
        this.presentationDao = presentationDao;
    }

    public void getPresentationWithNotes() {
        view.setRefreshing(true);
        disposables.add(presentationDao.getWithNotes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(presentations -> {
                    view.setRefreshing(false);
                    if (editor == null) {
                        editor = NoteEditorFragment.newInstance(presentations);
                        view.showEditor(editor);
                    } else {
                        editor.setPresentations(presentations);
                    }
                }, e -> {
                    view.setRefreshing(false);
                    MyApplication.logException(e);
                }));
    }

    public void detachView() {
        disposables.dispose();
        view = null;
    }
}
