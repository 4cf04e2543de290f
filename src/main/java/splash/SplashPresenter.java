package splash;

import com.cymevo.MyApplication;

import app.banner.PreferenceStore;
import app.events.EventBus;
import app.events.EventSubscriber;
import e3.UpdateEvent;

/**
 * Decides where the app starts: the terms until they are accepted, the landing screen until a
 * conference is chosen, then a download (first time or when forced) or an update of the stored
 * conference before the home screen.
 */
public class SplashPresenter {
    private SplashView view;
    private final PreferenceStore prefs;
    private final EventBus eventBus;
    private boolean exitPending;

    /**
     * The services report through the EventBus, heard until the view is detached.
     */
    public SplashPresenter(SplashView view, PreferenceStore prefs, EventBus eventBus) {
        this.view = view;
        this.prefs = prefs;
        this.eventBus = eventBus;
        eventBus.subscribe(UpdateEvent.class, new EventSubscriber<UpdateEvent>() {
            @Override
            public void onEvent(UpdateEvent event) {
                if (view != null && "splash".equals(event.getCaller())) onUpdateEvent(event);
            }
        });
    }

    public void start() {
        if (!prefs.getTermsAccepted()) {
            view.openTerms();
        } else if (prefs.getConferenceId() == null) {
            view.openLanding();
        } else if (!prefs.getAllDataDownloaded() || prefs.getForceUpdate()) {
            download();
        } else if (!MyApplication.isConnected(view.getContext())) {
            view.showNoInternetAndOpenHome();
        } else {
            view.setRefreshing(true);
            view.startDataUpdate();
        }
    }

    /**
     * The conference picked on the landing screen can be downloaded now.
     */
    public void onPermissionGranted() {
        download();
    }

    public boolean isExitPending() {
        return exitPending;
    }

    public void setExitPending(boolean exitPending) {
        this.exitPending = exitPending;
    }

    public void detachView() {
        eventBus.unsubscribeAll();
        view = null;
    }

    private void download() {
        if (!MyApplication.isConnected(view.getContext())) {
            view.showNoInternetFirstDialog();
            return;
        }
        view.setRefreshing(true);
        view.startDataDownload();
    }

    private void onUpdateEvent(UpdateEvent event) {
        switch (event.getType()) {
            case UpdateEvent.PROGRESS_TYPE:
                view.showDownloadProgress(event.getProgress());
                break;
            case UpdateEvent.DOWNLOADED_TYPE:
                view.showDownloadProgress(100);
                view.showPreparingData();
                view.setRefreshing(false);
                view.navigateAfterSync();
                break;
            case UpdateEvent.UPDATED_TYPE:
                view.setRefreshing(false);
                view.navigateAfterSync();
                break;
            case UpdateEvent.UPDATE_TYPE:
                download();
                break;
            case UpdateEvent.ERROR_TYPE:
                view.setRefreshing(false);
                // A failed update leaves the stored conference usable.
                if (prefs.getAllDataDownloaded()) view.navigateAfterSync();
                else view.showError(event.getMessage());
                break;
        }
    }
}
