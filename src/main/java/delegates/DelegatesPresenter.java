/*
 * Reads all delegates from the local DAO on an io thread and hands them to DelegatesView on the
 * main thread; errors are only logged.
 */
package delegates;

import com.cymevo.MyApplication;
import com.cymevo.roomDatabase.dao.DelegateDao;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class DelegatesPresenter {
    private DelegatesView view;
    private final DelegateDao delegateDao;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public DelegatesPresenter(DelegatesView view, DelegateDao delegateDao) {
        this.view = view;
        this.delegateDao = delegateDao;
    }

    public void getDelegates() {
        disposables.add(delegateDao.getAll()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(delegates -> view.showDelegates(delegates), MyApplication::logException));
    }

    public void detach() {
        // A disposed composite disposes anything added later, so getDelegates does nothing once
        // detached.
        disposables.dispose();
        view = null;
    }
}
