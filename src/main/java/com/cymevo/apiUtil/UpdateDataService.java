package com.cymevo.apiUtil;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.banner.PreferenceStore;
import app.events.EventBus;

import com.cymevo.MyApplication;
import com.cymevo.models.apiResponseModels.ConferenceData;

import e3.UpdateEvent;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Fetches what changed in the stored conference since the stored data version and applies it.
 * It tells the caller named by the extra "caller" ("splash" or "main") through the EventBus:
 * UPDATED_TYPE once stored; UPDATE_TYPE when the backend can only send the whole conference again
 * (PreferenceStore.getForceUpdate() is then set, and a download brings it); or ERROR_TYPE.
 */
public class UpdateDataService extends Service {
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyApplication application = (MyApplication) getApplication();
        PreferenceStore prefs = application.getPreferenceStore();
        EventBus eventBus = application.getEventBus();
        String caller = intent.getStringExtra("caller");
        Integer conferenceId = prefs.getConferenceId();
        disposables.add(application.getAppComponent().conferenceService()
                .getUpdates(conferenceId == null ? 0 : conferenceId, prefs.getDataVersion())
                .subscribeOn(Schedulers.io())
                .map(data -> store(application, prefs, data))
                .subscribe(type -> finish(eventBus, new UpdateEvent(type, caller, 100, null), startId),
                        e -> finish(eventBus, new UpdateEvent(UpdateEvent.ERROR_TYPE, caller, 0,
                                application.getAppComponent().errorMessages().parseError(e)), startId)));
        return START_NOT_STICKY;
    }

    private String store(MyApplication application, PreferenceStore prefs, ConferenceData data) {
        if (data.isForceUpdate()) {
            prefs.setForceUpdate(true);
            return UpdateEvent.UPDATE_TYPE;
        }
        application.getDatabase().updateConference(data);
        DownloadDataService.storeVersion(prefs, data);
        return UpdateEvent.UPDATED_TYPE;
    }

    private void finish(EventBus eventBus, UpdateEvent event, int startId) {
        eventBus.post(event);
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
