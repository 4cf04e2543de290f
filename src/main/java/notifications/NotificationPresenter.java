/*
 * Fetches the notifications for the conference id held in the preference store and shows them,
 * with a loading state around the request. The request runs on IO and results arrive on the main
 * thread. The presenter can also show a given message in an info dialog, and detachView cancels
 * pending work.
 */
package notifications;

import android.text.TextUtils;

import com.cymevo.retrofit.apiServices.ConferenceService;

import app.banner.PreferenceStore;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The notifications sent for the stored conference.
 */
public class NotificationPresenter {
    private NotificationView view;
    private final ConferenceService conferenceService;
    private final PreferenceStore prefs;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public NotificationPresenter(NotificationView view, ConferenceService conferenceService, PreferenceStore prefs) {
        this.view = view;
        this.conferenceService = conferenceService;
        this.prefs = prefs;
    }

    /**
     * The conference id is read from preferences on every call, so a newly stored conference is
     * used by the next load. Loading is cleared on both success and error.
     */
    public void loadNotifications() {
        view.setLoading(true);
        disposables.add(conferenceService.getNotifications(prefs.getConferenceId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(notifications -> {
                    view.setLoading(false);
                    view.showNotifications(notifications.getData());
                }, e -> {
                    view.setLoading(false);
                    view.onError(e);
                }));
    }

    /**
     * The text of a notification without a deep link, when the screen was opened for it.
     */
    public void showMessage(String message) {
        // TextUtils.isEmpty is true for both null and "", so either shows no dialog.
        if (!TextUtils.isEmpty(message)) view.showInfoDialog(message);
    }

    /**
     * Disposing before the view is dropped keeps pending callbacks from reaching a null view.
     */
    public void detachView() {
        disposables.dispose();
        view = null;
    }
}
