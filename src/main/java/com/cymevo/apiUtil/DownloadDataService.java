/*
 * onStartCommand posts a zero progress event, downloads with a callback that turns bytes read into
 * whole percentages, and runs store on the io thread before the final event. store replaces the
 * database contents, then the stored conference id, name, version, settings and flags;
 * storeVersion is shared with UpdateDataService. finish posts the last event and stops this start,
 * and onDestroy cancels a download still in flight.
 */
package com.cymevo.apiUtil;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.banner.PreferenceStore;
import app.events.EventBus;

import com.cymevo.MyApplication;
import com.cymevo.models.apiResponseModels.ConferenceData;
import com.google.gson.Gson;

import e3.UpdateEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Downloads the whole conference given by the extra "conference_id" into the database, in place
 * of the stored one. It tells the caller ("splash") through the EventBus: UpdateEvents of
 * PROGRESS_TYPE while the answer arrives, then DOWNLOADED_TYPE once all is stored, or ERROR_TYPE.
 */
public class DownloadDataService extends Service {
    static final String CALLER = "splash";
    // how PreferenceStore keeps the last download time
    static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyApplication application = (MyApplication) getApplication();
        EventBus eventBus = application.getEventBus();
        // Defaults to 0 when the extra is missing.
        int conferenceId = intent.getIntExtra("conference_id", 0);
        // A one-element array because the lambda cannot assign a captured local; it holds the last
        // percentage posted and starts below any real value.
        int[] reported = {-1};
        eventBus.post(new UpdateEvent(UpdateEvent.PROGRESS_TYPE, CALLER, 0, null));
        disposables.add(application.getAppComponent().conferenceService()
                .download(conferenceId, (bytesRead, contentLength) -> {
                    // Truncated integer percentage: 512000 of 2048000 bytes gives 25, and an
                    // unknown or zero length gives 0.
                    int progress = contentLength > 0 ? (int) (bytesRead * 100 / contentLength) : 0;
                    // Only a rise is posted, so many callbacks within one percent send a single
                    // event.
                    if (progress <= reported[0]) return;
                    reported[0] = progress;
                    eventBus.post(new UpdateEvent(UpdateEvent.PROGRESS_TYPE, CALLER, progress, null));
                })
                .subscribeOn(Schedulers.io())
                .doOnSuccess(data -> store(application, conferenceId, data))
                .subscribe(data -> finish(eventBus, new UpdateEvent(UpdateEvent.DOWNLOADED_TYPE, CALLER, 100, null), startId),
                        e -> finish(eventBus, new UpdateEvent(UpdateEvent.ERROR_TYPE, CALLER, 0,
                                application.getAppComponent().errorMessages().parseError(e)), startId)));
        return START_NOT_STICKY;
    }

    private void store(MyApplication application, int conferenceId, ConferenceData data) {
        PreferenceStore prefs = application.getPreferenceStore();
        // The flag is true when the downloaded id differs from the stored one or none is stored:
        // stored 12 and downloading 12 gives false, and nothing stored gives true. If this throws,
        // doOnSuccess passes the error to the error branch and ERROR_TYPE is posted.
        application.getDatabase().replaceConference(data,
                !Integer.valueOf(conferenceId).equals(prefs.getConferenceId()));
        // Written only after replaceConference, so the comparison above still sees the previous
        // id.
        prefs.setConferenceId(conferenceId);
        if (data.getConference() != null) prefs.setEventName(data.getConference().getName());
        storeVersion(prefs, data);
        prefs.setForceUpdate(false);
        prefs.setAllDataDownloaded(true);
    }

    /**
     * Keeps the data version and settings the backend sent, and when they came.
     */
    static void storeVersion(PreferenceStore prefs, ConferenceData data) {
        if (data.getSettings() != null) prefs.setAdditionalAct(new Gson().toJson(data.getSettings()));
        prefs.setDataVersion(data.getVersion());
        // Device time in the default time zone, formatted with a US locale so the digits stay
        // ASCII.
        prefs.setLastDownloadTime(new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date()));
    }

    private void finish(EventBus eventBus, UpdateEvent event, int startId) {
        eventBus.post(event);
        // stopSelf(startId) stops the service only if no newer start came in since, so a later
        // request keeps it running.
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
