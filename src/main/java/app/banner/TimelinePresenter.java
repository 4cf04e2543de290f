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

import hg.Response;

import java.util.ArrayList;
import java.util.List;

import qd.Schedulers;

import u5.EventTracker;

import uc.Maybe;
import uc.MaybeSource;
import uc.Observable;
import uc.Single;
import uc.SingleSource;

import wc.AndroidSchedulers;

import xc.CompositeDisposable;

/**
 * Keeps one presentation's timeline membership in sync across the view, the local table and the
 * remote service. view and favorite are overwritten by every public entry call, so later callbacks
 * use the most recent caller's view.
 */
public class TimelinePresenter {
    private PreferenceStore session;
    private TimelineDao timelineDao;
    private EventTracker tracker;
    private TimelineService timelineService;
    private Boolean favorite;
    private TimelineView view;

    public TimelinePresenter(PreferenceStore session, TimelineDao timelineDao, EventTracker tracker, TimelineService timelineService) {
        this.session = session;
        this.timelineDao = timelineDao;
        this.tracker = tracker;
        this.timelineService = timelineService;
    }

    /**
     * Toggle entry point. If a local row exists the presentation is removed; any lookup error is
     * treated as "not present" and the presentation is added instead.
     */
    public void loadTimelineStatus(TimelineView view, final int presentationId, final View v, boolean isFavorite, CompositeDisposable compositeDisposable) {
        this.view = view;
        this.favorite = isFavorite;

        compositeDisposable.b(Single.q(presentationId)
                .z(Schedulers.c())
                .n((Integer value) -> queryTimeline(presentationId, value))
                .s(AndroidSchedulers.a())
                .x(
                        (Timeline timeline) ->
                                onTimelineFound(presentationId, v, compositeDisposable, timeline),
                        (Throwable ex) ->
                                onTimelineError(presentationId, v, compositeDisposable, ex)));
    }

    /**
     * Pushes locally removed ids first. Then, through onRemovedSynced, syncTimeline pushes added
     * ids, and loadTimeline finally rebuilds local rows from the server list.
     */
    public void syncRemovedEntries(TimelineView view, CompositeDisposable compositeDisposable) {

        this.view = view;

        // hasRemovedItems drops an empty list, so no remove request is ever sent with zero ids.
        compositeDisposable.b(timelineDao.getRemoved()
                .m((List<Integer>
                            ids) -> hasRemovedItems
                        (ids))
                .i((List<Integer>
                            remIds) -> removeListFromTimeline
                        (remIds))
                .r(Schedulers.c())
                .m(AndroidSchedulers.a())
                .e(
                        () ->
                                onRemovedSynced(compositeDisposable))
                .o(
                        (Response removeResp) ->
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
     * The icon and tracking event change before the local insert finishes, so the UI does not wait
     * for the database or the network.
     */
    private void addToTimelineTracked(final Integer presentationId, View v, CompositeDisposable compositeDisposable) {

        view.setFavoriteState(v, false, favorite);
        setFavoriteIcon(v, false);

        tracker.track(new TrackUserAction("ADDED", String.valueOf(presentationId), "Presentation", "timeline"));

        // The local row (presentationId, 0, 0) is written first. The remote call starts only after
        // that insert returns a row id.
        compositeDisposable.b(Single.q(presentationId)
                .z(Schedulers.c())
                .r((Integer value) -> insertLocalTimeline(presentationId, value))
                .x(
                        (Long rowId) -> onLocalInserted(presentationId, compositeDisposable, rowId),
                        MyApplication::m));
    }

    private Long insertLocalTimeline(Integer presentationId, Integer value) {
        return timelineDao.insert(new Timeline(presentationId, 0, 0));
    }

    private void onLocalInserted(Integer presentationId, CompositeDisposable compositeDisposable,
                                 Long rowId) {
        sendAddToTimeline(presentationId, compositeDisposable);
    }

    private void sendAddToTimeline(int presentationId, CompositeDisposable compositeDisposable) {

        List<Integer> pids = new ArrayList<>();
        pids.add(presentationId);

        // The conference id is sent both inside the body and as a separate argument of the service
        // call.
        TimelineIds postData = new TimelineIds(pids, session.getConferenceId());
        compositeDisposable.b(timelineService.addToTimeline(postData, session.getConferenceId())
                .r(Schedulers.c())
                .i(
                        (Response resp) ->
                                insertAddedResponse(presentationId, resp))
                .o(
                        (Long rowId) -> onInsertDone(rowId),
                        MyApplication::m));
    }

    /**
     * Writes the row again after the server answers. The second field becomes 1 when resp.e() is
     * true and 0 otherwise.
     */
    private MaybeSource insertAddedResponse(int presentationId, Response resp) {
        return Maybe.k(timelineDao.insert(new Timeline(presentationId, resp.e() ? 1 : 0, 0)));
    }

    /**
     * synced comes from the stored row and decides whether the server has to be told about the
     * removal.
     */
    private void removeFromTimelineTracked(final int presentationId, int synced, View v, CompositeDisposable compositeDisposable) {

        view.setFavoriteState(v, true, favorite);
        setFavoriteIcon(v, true);

        tracker.track(new TrackUserAction("REMOVED", String.valueOf(presentationId), "Presentation", "timeline"));

        // isNotZero stops the chain for synced == 0, so only rows with a nonzero synced value
        // reach sendRemoveFromTimeline.
        compositeDisposable.b(Single.q(synced)
                .z(Schedulers.c())
                .r((Integer syncedState) -> updateSyncState(presentationId, syncedState))
                .m((Integer result) -> isNotZero(result))
                .o(
                        (Integer result) -> afterRemoteRemove(presentationId, compositeDisposable, result),
                        MyApplication::m));
    }

    /**
     * synced == 1 keeps the row as (id, 0, 1) until the server confirms. Any other value deletes
     * it at once, and for 0 the filter that follows sends no request.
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
        compositeDisposable.b(timelineService.removeFromTimeline(postData, session.getConferenceId())
                .r(Schedulers.c())
                .l(
                        (Response resp) ->
                                deleteLocalIfSuccess(presentationId, resp))
                .o(
                        (Integer deleted) -> onRemoveDone(deleted),
                        MyApplication::m));
    }

    /**
     * -1 marks an unsuccessful response. The row stays in place, so syncRemovedEntries can pick it
     * up again later.
     */
    private Integer deleteLocalIfSuccess(int presentationId, Response resp) {
        return resp.e() ? timelineDao.delete(presentationId) : -1;
    }

    /**
     * isAdded is inverted before it reaches setFavoritesIcon. The add path passes false and the
     * remove path passes true.
     */
    private void setFavoriteIcon(View v, boolean isAdded) {
        // The context must be an Activity, or the cast throws. Nothing is drawn when the view is
        // null, its context is null, or the activity is destroyed.
        if (v == null || v.getContext() == null || (((Activity) v.getContext()).isDestroyed())) {
            return;
        }

        MImageView imageView = (MImageView) v;
        imageView.setFavoritesIcon(!isAdded, favorite);
    }

    /**
     * Sends every locally added id in one request. An empty list is filtered out by hasAddedItems.
     */
    private void syncTimeline(CompositeDisposable compositeDisposable) {

        compositeDisposable.b(timelineDao.getAdded()
                .m((List<Integer> ids) -> hasAddedItems
                        (ids))
                .i((List<Integer> added) -> addListToTimeline(added))
                .r(Schedulers.c())
                .m(AndroidSchedulers.a())
                .e(
                        () ->
                                reloadTimeline(compositeDisposable))
                .o(
                        (Response addResp) -> onSyncDone(addResp),
                        (Throwable ex) -> onSyncError(ex)));

    }

    private void reloadTimeline(CompositeDisposable compositeDisposable) {
        loadTimeline(compositeDisposable);
    }

    private MaybeSource addListToTimeline(List<Integer> added) {
        return timelineService
                .addToTimeline(new TimelineIds(added, session.getConferenceId()), session.getConferenceId());
    }

    /**
     * Each presentation id the server returns is inserted locally as (id, 1, 0).
     */
    private void loadTimeline(CompositeDisposable compositeDisposable) {

        compositeDisposable.b(timelineService.getTimeline(session.getConferenceId()).S(ArrayDataWrapper::getData)
                .D(Observable::L)

                .S(
                        (PresentationId presId) -> insertFromPresentation(presId))
                .j0(Schedulers.c())
                .V(AndroidSchedulers.a())
                .y(
                        () ->
                                onLoadingDone())
                .g0(
                        (Observable rowId) -> onTimelineLoaded(rowId),
                        (Throwable ex) -> onLoadError(ex)));
    }

    private void onLoadError(Throwable ex) {
        MyApplication.m(ex);

        // Reads the field once into a local, so the null check and the call below use the same
        // reference.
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
        return Observable.Q(timelineDao.insert(new Timeline(presId.getPresentationId(), 1, 0)));
    }

    private static boolean hasRemovedItems(List<Integer> remIds) {
        return !remIds.isEmpty();
    }

    private static boolean hasAddedItems(List<Integer> added) {
        return !added.isEmpty();
    }

    private void onSyncError(Throwable ex) {
        MyApplication.m(ex);

        TimelineView view = this.view;
        if (view == null) return;
        view.showError();
    }

    /**
     * Takes the view as a parameter instead of reading the field, because this method is static.
     */
    private static void reportRemoveError(TimelineView view, Throwable ex) {
        MyApplication.m(ex);
        if (view == null) return;
        view.showError();
    }

    private void onRemovedSynced(CompositeDisposable compositeDisposable) {
        syncTimeline(compositeDisposable);
    }

    private MaybeSource removeListFromTimeline(List<Integer> remIds) {
        return timelineService
                .removeFromTimeline(new TimelineRemoveIds(remIds, session.getConferenceId()), session.getConferenceId());
    }

    private SingleSource queryTimeline(int presentationId, Integer value) {
        return timelineDao.getTimelineByPresentation(presentationId);
    }

    private void onTimelineError(int presentationId, View v, CompositeDisposable compositeDisposable,
                                 Throwable ex) {
        addToTimelineTracked(presentationId, v, compositeDisposable);
    }

    private void onTimelineFound(int presentationId, View v, CompositeDisposable compositeDisposable,
                                 Timeline timeline) {

        removeFromTimelineTracked(presentationId, timeline.getSynced(), v, compositeDisposable);
    }
}
