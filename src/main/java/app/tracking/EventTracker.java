package app.tracking;

import android.app.Activity;

import com.cymevo.MyApplication;
import com.cymevo.retrofit.apiServices.ConferenceService;
import com.cymevo.roomDatabase.dao.TrackUserActionDao;
import com.cymevo.roomDatabase.models.TrackUserAction;

import java.util.Collections;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

/**
 * Records what the user does. Actions are stored first and sent to the backend with the ones
 * still waiting, so none is lost while offline.
 */
public class EventTracker {
    private final TrackUserActionDao actionDao;
    private final ConferenceService conferenceService;
    private String screen;

    public EventTracker(TrackUserActionDao actionDao, ConferenceService conferenceService) {
        this.actionDao = actionDao;
        this.conferenceService = conferenceService;
    }

    /**
     * The resumed screen becomes the source of what trackAction records.
     */
    public void register(Activity activity) {
        screen = activity.getClass().getSimpleName();
        send();
    }

    public void unregister(Activity activity) {
        if (activity.getClass().getSimpleName().equals(screen)) screen = null;
    }

    /**
     * The user viewed the item of the given type on the current screen.
     */
    public void trackAction(String id, String type) {
        track(new TrackUserAction("VIEWED", id, type, screen));
    }

    public void track(TrackUserAction action) {
        Completable.fromAction(() -> actionDao.insertAll(Collections.singletonList(action)))
                .subscribeOn(Schedulers.io())
                .subscribe(this::send, MyApplication::logException);
    }

    private void send() {
        actionDao.getAll()
                .filter(actions -> !actions.isEmpty())
                .flatMapCompletable(actions -> conferenceService.track(actions)
                        .andThen(Completable.fromAction(() -> actionDao.deleteAll(actions))))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, MyApplication::logException);
    }
}
