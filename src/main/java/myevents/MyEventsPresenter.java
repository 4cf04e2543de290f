/*
 * Loads an event list for a view and shows a loading state while the request runs on the IO
 * scheduler; the events or the error are delivered on the main thread. Subscriptions are collected
 * so that detachView can cancel them before it drops the view.
 */
package myevents;

import com.cymevo.retrofit.apiServices.ConferenceService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Events from the backend: all of them (type null), the user's ("user") or those of the user's
 * organization ("organization").
 */
public class MyEventsPresenter {
    /**
     * Not final, because detachView sets it to null; loadEvents dereferences it, so it must not
     * run after detaching.
     */
    private EventClickListener view;
    private final ConferenceService conferenceService;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public MyEventsPresenter(EventClickListener view, ConferenceService conferenceService) {
        this.view = view;
        this.conferenceService = conferenceService;
    }

    /**
     * Loading is switched off on both success and error, so once the request ends either way the
     * indicator is gone.
     */
    public void loadEvents(String type) {
        view.setLoading(true);
        disposables.add(conferenceService.getEvents(type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(events -> {
                    view.setLoading(false);
                    view.showEvents(events.getData());
                }, e -> {
                    view.setLoading(false);
                    view.onError(e);
                }));
    }

    /**
     * Disposing cancels pending requests so their callbacks never reach the nulled view; a
     * disposed CompositeDisposable also disposes anything added to it later.
     */
    public void detachView() {
        disposables.dispose();
        view = null;
    }
}
