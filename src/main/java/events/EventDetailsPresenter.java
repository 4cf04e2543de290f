/*
 * Loads one event from the backend, pushes its fields to EventDetailsView and, on join, registers
 * the signed-in user for it. loadEvent must run before join, because join sends the eventId that
 * loadEvent stores; before that it is 0. Both requests run on the io scheduler and report on the
 * main thread.
 */
package events;

import com.cymevo.retrofit.apiServices.ConferenceService;
import com.cymevo.roomDatabase.models.Event;
import com.cymevo.utils.DateFormatter;

import app.banner.PreferenceStore;
import app.data.ChatState;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * An event the user is not registered for: it is shown, and joining registers the user and
 * loads its data.
 */
public class EventDetailsPresenter implements DateFormatter {
    private final EventDetailsView view;
    private final ConferenceService conferenceService;
    private final ChatState session;
    private final PreferenceStore prefs;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private int eventId;

    public EventDetailsPresenter(EventDetailsView view, ConferenceService conferenceService, ChatState session, PreferenceStore prefs) {
        this.view = view;
        this.conferenceService = conferenceService;
        this.session = session;
        this.prefs = prefs;
    }

    public void loadEvent(int eventId) {
        this.eventId = eventId;
        disposables.add(conferenceService.getEvent(eventId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(wrapper -> show(wrapper.getData()), view::onError));
    }

    private void show(Event event) {
        view.setName(event.getName());
        // Start and end are each converted with formatToConferenceDate, then shortened, and joined
        // as "start - end".
        view.setDate(formatToDateShort(formatToConferenceDate(event.getStartsAt())) + " - "
                + formatToDateShort(formatToConferenceDate(event.getEndsAt())));
        view.setVenue(event.getVenue());
        // A missing description becomes an empty string, so the view never receives null here.
        view.setDescription(event.getDescription() == null ? "" : event.getDescription());
        view.loadBanner(event.getImageUrl());
    }

    /**
     * Cancels the event load and the join still running, so that a closed screen is left alone.
     */
    public void detachView() {
        disposables.clear();
    }

    public void join() {
        // Without a signed-in user nothing is sent and the view is asked to go back.
        if (!session.isLoggedIn()) {
            view.goBack();
            return;
        }
        // The joining state is set before the request and reset on both success and failure, so
        // the view's busy state does not stay on.
        view.updateJoinState(true);
        disposables.add(conferenceService.joinEvent(eventId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    // The returned user data is stored before the splash screen opens for the
                    // event.
                    prefs.setUserData(user.getData());
                    view.updateJoinState(false);
                    view.openSplashForConference(eventId);
                }, e -> {
                    view.updateJoinState(false);
                    view.onError(e);
                }));
    }
}
