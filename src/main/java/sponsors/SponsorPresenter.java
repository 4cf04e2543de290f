/*
 * Loads the sponsor groups from the database off the main thread, then tells the SponsorView to
 * show them or an empty state. The loading indicator is turned off in both outcomes.
 */
package sponsors;

import com.cymevo.MyApplication;
import com.cymevo.roomDatabase.dao.SponsorDao;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class SponsorPresenter {
    private SponsorView view;
    private final SponsorDao sponsorDao;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public SponsorPresenter(SponsorView view, SponsorDao sponsorDao) {
        this.view = view;
        this.sponsorDao = sponsorDao;
    }

    public void loadSponsors() {
        view.setLoading(true);
        // An empty result and a failed query both end in the empty state; only the failure is
        // logged.
        disposables.add(sponsorDao.getSponsoredGroups()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(groups -> {
                    view.setLoading(false);
                    if (groups.isEmpty()) view.showEmptyState();
                    else view.showSponsors(groups);
                }, e -> {
                    view.setLoading(false);
                    view.showEmptyState();
                    MyApplication.logException(e);
                }));
    }

    /**
     * Disposing stops a pending query from calling into the view, which is then dropped.
     */
    public void detach() {
        disposables.dispose();
        view = null;
    }
}
