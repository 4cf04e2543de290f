/*
 * Toggles a presentation on or off the user's timeline and keeps a local timeline table in step
 * with the server. loadTimelineStatus reads the local row: a lookup error or a row marked removed
 * leads to an add, and any other row leads to a remove. Both flows update the icon and track the
 * action before the database and network work. syncRemovedEntries pushes pending removals, then
 * pending additions, then reloads the whole server timeline into the table. The view and favorite
 * flag live in fields set by the two entry points and read by later callbacks.
 */
package app.banner;

import a3.TimelineView;

import android.app.Activity;
import android.view.View;

import com.cymevo.retrofit.apiServices.TimelineService;
import com.cymevo.roomDatabase.dao.TimelineDao;

import com.cymevo.MyApplication;
import com.cymevo.models.PresentationId;
import com.cymevo.models.apiPostModels.TimelineIds;
import com.cymevo.models.apiPostModels.TimelineRemoveIds;
import com.cymevo.models.wrappers.ArrayDataWrapper;
import com.cymevo.roomDatabase.models.Timeline;
import com.cymevo.roomDatabase.models.TrackUserAction;
import com.cymevo.ui.customViews.MImageView;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

import app.tracking.EventTracker;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.CompositeDisposable;

public class TimelinePresenter {
    private PreferenceStore session;
    private TimelineDao timelineDao;
    private EventTracker tracker;
    private TimelineService timelineService;
    /**
     * Passed unchanged to the view and icon calls. It is set only by loadTimelineStatus, which is
     * the only path into the add and remove flows.
     */
    private Boolean favorite;
    /**
     * The last view given to either entry point. Error and loading callbacks read it when they
     * fire, so a later call redirects them to the newer view.
     */
    private TimelineView view;

    public TimelinePresenter(PreferenceStore session, TimelineDao timelineDao, EventTracker tracker, TimelineService timelineService) {
        this.session = session;
        this.timelineDao = timelineDao;
        this.tracker = tracker;
        this.timelineService = timelineService;
    }

    public void loadTimelineStatus(TimelineView view, final int presentationId, final View v, boolean isFavorite, CompositeDisposable compositeDisposable) {
        this.view = view;
        this.favorite = isFavorite;

        // The DAO lookup runs on the io scheduler and the branch is chosen on the main thread,
        // because the chosen branch updates views first.
        compositeDisposable.add(Single.just(presentationId)
                .subscribeOn(Schedulers.io())
                .flatMap((Integer value) -> queryTimeline(presentationId, value))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (Timeline timeline) ->
                                onTimelineFound(presentationId, v, compositeDisposable, timeline),
                        (Throwable ex) ->
                                onTimelineError(presentationId, v, compositeDisposable, ex)));
    }

    public void syncRemovedEntries(TimelineView view, CompositeDisposable compositeDisposable) {

        this.view = view;

        // Three steps are chained through doFinally: pending removals are pushed, then
        // syncTimeline pushes pending additions, then loadTimeline does a full reload. doFinally
        // runs after success, after an error, and when the filter drops an empty list, so each
        // later step still runs.
        compositeDisposable.add(timelineDao.getRemoved()
                .filter((List<Integer>
                            ids) -> hasRemovedItems
                        (ids))
                .flatMap((List<Integer>
                            remIds) -> removeListFromTimeline
                        (remIds))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(
                        () ->
                                onRemovedSynced(compositeDisposable))
                .subscribe(
                        (Response<Void> removeResp) ->
                                onRemoveSyncDone(removeResp),
                        (Throwable ex) ->
                                reportRemoveError
                                        (view, ex)));

    }

    private static void onInsertDone(Long rowId) {
    }

    private static void onTimelineLoaded(Observable rowId) {
    }

    private static void onRemoveDone(Integer rowId) {
    }

    private static void onSyncDone(Response addResp) {
    }

    private static void onRemoveSyncDone(
            Response removeResp) {
    }

    /**
     * The add is optimistic: the icon and view change and the action is tracked before anything is
     * stored. The local row (id, 0, 0) is then inserted on the io scheduler, and only after that
     * is the server called.
     */
    private void addToTimelineTracked(final Integer presentationId, View v, CompositeDisposable compositeDisposable) {

        view.setFavoriteState(v, false, favorite);
        setFavoriteIcon(v, false);

        tracker.track(new TrackUserAction("ADDED", String.valueOf(presentationId), "Presentation", "timeline"));

        compositeDisposable.add(Single.just(presentationId)
                .subscribeOn(Schedulers.io())
                .map((Integer value) -> insertLocalTimeline(presentationId, value))
                .subscribe(
                        (Long rowId) -> onLocalInserted(presentationId, compositeDisposable, rowId),
                        MyApplication::logException));
    }

    private Long insertLocalTimeline(Integer presentationId, Integer value) {
        return timelineDao.insert(new Timeline(presentationId, 0, 0));
    }

    private void onLocalInserted(Integer presentationId, CompositeDisposable compositeDisposable,
                                 Long rowId) {
        sendAddToTimeline(presentationId, compositeDisposable);
    }

    /**
     * Posts a one-item id list with the session's conference id, passed both in the body and as
     * the second argument. The server's answer is then written back over the local row.
     */
    private void sendAddToTimeline(int presentationId, CompositeDisposable compositeDisposable) {

        List<Integer> pids = new ArrayList<>();
        pids.add(presentationId);

        TimelineIds postData = new TimelineIds(pids, session.getConferenceId());
        compositeDisposable.add(timelineService.addToTimeline(postData, session.getConferenceId())
                .subscribeOn(Schedulers.io())
                .flatMap(
                        (Response<Void> resp) ->
                                insertAddedResponse(presentationId, resp))
                .subscribe(
                        (Long rowId) -> onInsertDone(rowId),
                        MyApplication::logException));
    }

    /**
     * Writes the row again after the server answers. The second field becomes 1 when resp.isSuccessful() is
     * true and 0 otherwise.
     */
    private MaybeSource<Long> insertAddedResponse(int presentationId, Response<Void> resp) {
        return Maybe.just(timelineDao.insert(new Timeline(presentationId, resp.isSuccessful() ? 1 : 0, 0)));
    }

    /**
     * The remove is optimistic: the icon, view and tracking update first. synced is the stored
     * row's second field, and a value of 1 means the server must also be told of the removal.
     */
    private void removeFromTimelineTracked(final int presentationId, int synced, View v, CompositeDisposable compositeDisposable) {

        view.setFavoriteState(v, true, favorite);
        setFavoriteIcon(v, true);

        tracker.track(new TrackUserAction("REMOVED", String.valueOf(presentationId), "Presentation", "timeline"));

        compositeDisposable.add(Single.just(synced)
                .subscribeOn(Schedulers.io())
                .map((Integer syncedState) -> updateSyncState(presentationId, syncedState))
                .filter((Integer result) -> isNotZero(result))
                .subscribe(
                        (Integer result) -> afterRemoteRemove(presentationId, compositeDisposable, result),
                        MyApplication::logException));
    }

    /**
     * For synced 1, the row becomes (id, 0, 1), a removal still owed to the server, and 1 is
     * returned so the request follows. For 0, the row is deleted locally and 0 is returned, which
     * isNotZero filters out so no request is sent.
     */
    private Integer updateSyncState(int presentationId, Integer syncedState) {
        if (syncedState == 1) {
            timelineDao.update(new Timeline(presentationId, 0, 1));
        } else {
            timelineDao.delete(presentationId);
        }
        return syncedState;
    }

    private static boolean isNotZero(Integer result) {
        return result != 0;
    }

    private void afterRemoteRemove(int presentationId, CompositeDisposable compositeDisposable,
                                   Integer result) {
        sendRemoveFromTimeline(presentationId, compositeDisposable);
    }

    private void sendRemoveFromTimeline(final int presentationId, CompositeDisposable compositeDisposable) {

        List<Integer> pids = new ArrayList<>();
        pids.add(presentationId);

        TimelineRemoveIds postData = new TimelineRemoveIds(pids, session.getConferenceId());
        compositeDisposable.add(timelineService.removeFromTimeline(postData, session.getConferenceId())
                .subscribeOn(Schedulers.io())
                .map(
                        (Response<Void> resp) ->
                                deleteLocalIfSuccess(presentationId, resp))
                .subscribe(
                        (Integer deleted) -> onRemoveDone(deleted),
                        MyApplication::logException));
    }

    /**
     * Deletes the local row only when the server accepted the removal. Otherwise it returns -1 and
     * the (id, 0, 1) row stays for syncRemovedEntries to send again.
     */
    private Integer deleteLocalIfSuccess(int presentationId, Response<Void> resp) {
        return resp.isSuccessful() ? timelineDao.delete(presentationId) : -1;
    }

    /**
     * Skips the update when the view is null, has no context, or its Activity is destroyed. The
     * context must be an Activity and v an MImageView, or the casts throw. The flag is inverted:
     * an add passes false, so setFavoritesIcon receives true.
     */
    private void setFavoriteIcon(View v, boolean isAdded) {
        if (v == null || v.getContext() == null || (((Activity) v.getContext()).isDestroyed())) {
            return;
        }

        MImageView imageView = (MImageView) v;
        imageView.setFavoritesIcon(!isAdded, favorite);
    }

    /**
     * Sends all locally added ids in one request when there are any. The reload in doFinally runs
     * whatever the outcome.
     */
    private void syncTimeline(CompositeDisposable compositeDisposable) {

        compositeDisposable.add(timelineDao.getAdded()
                .filter((List<Integer> ids) -> hasAddedItems
                        (ids))
                .flatMap((List<Integer> added) -> addListToTimeline(added))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(
                        () ->
                                reloadTimeline(compositeDisposable))
                .subscribe(
                        (Response<Void> addResp) -> onSyncDone(addResp),
                        (Throwable ex) -> onSyncError(ex)));

    }

    private void reloadTimeline(CompositeDisposable compositeDisposable) {
        loadTimeline(compositeDisposable);
    }

    private MaybeSource<Response<Void>> addListToTimeline(List<Integer> added) {
        return timelineService
                .addToTimeline(new TimelineIds(added, session.getConferenceId()), session.getConferenceId());
    }

    /**
     * Fetches the server's timeline and inserts each presentation id as (id, 1, 0) on the io
     * scheduler. doOnTerminate hides the loading state on completion or error.
     */
    private void loadTimeline(CompositeDisposable compositeDisposable) {

        compositeDisposable.add(timelineService.getTimeline(session.getConferenceId()).map(ArrayDataWrapper::getData)
                .flatMap(Observable::fromIterable)

                .map(
                        (PresentationId presId) -> insertFromPresentation(presId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(
                        () ->
                                onLoadingDone())
                .subscribe(
                        (Observable rowId) -> onTimelineLoaded(rowId),
                        (Throwable ex) -> onLoadError(ex)));
    }

    private void onLoadError(Throwable ex) {
        MyApplication.logException(ex);

        // Reads the field once so the null check and the call see the same view.
        TimelineView view = this.view;
        if (view == null) return;
        view.showError();
    }

    private void onLoadingDone() {
        TimelineView view = this.view;
        if (view == null) return;

        view.hideLoading();
    }

    private Observable insertFromPresentation(PresentationId presId) {
        // The insert runs immediately inside the map step; the Observable only wraps the resulting
        // row id.
        return Observable.just(timelineDao.insert(new Timeline(presId.getPresentationId(), 1, 0)));
    }

    private static boolean hasRemovedItems(List<Integer> remIds) {
        return !remIds.isEmpty();
    }

    private static boolean hasAddedItems(List<Integer> added) {
        return !added.isEmpty();
    }

    private void onSyncError(Throwable ex) {
        MyApplication.logException(ex);

        TimelineView view = this.view;
        if (view == null) return;
        view.showError();
    }

    /**
     * Uses the view captured when syncRemovedEntries was called, not the field.
     */
    private static void reportRemoveError(TimelineView view, Throwable ex) {
        MyApplication.logException(ex);
        if (view == null) return;
        view.showError();
    }

    private void onRemovedSynced(CompositeDisposable compositeDisposable) {
        syncTimeline(compositeDisposable);
    }

    private MaybeSource<Response<Void>> removeListFromTimeline(List<Integer> remIds) {
        return timelineService
                .removeFromTimeline(new TimelineRemoveIds(remIds, session.getConferenceId()), session.getConferenceId());
    }

    private SingleSource<Timeline> queryTimeline(int presentationId, Integer value) {
        // The incoming value is the same presentation id and is not used.
        return timelineDao.getTimelineByPresentation(presentationId);
    }

    private void onTimelineError(int presentationId, View v, CompositeDisposable compositeDisposable,
                                 Throwable ex) {
        // A failed lookup is handled as if the presentation were not on the timeline, so it is
        // added.
        addToTimelineTracked(presentationId, v, compositeDisposable);
    }

    private void onTimelineFound(int presentationId, View v, CompositeDisposable compositeDisposable,
                                 Timeline timeline) {
        // A row whose removal is still pending is off the timeline already, so it is added again.
        if (timeline.getRemoved() == 1) {
            addToTimelineTracked(presentationId, v, compositeDisposable);
            return;
        }
        // Any other row counts as on the timeline, so it is removed. Its sync state decides
        // whether the server must be told.
        removeFromTimelineTracked(presentationId, timeline.getSynced(), v, compositeDisposable);
    }
}
