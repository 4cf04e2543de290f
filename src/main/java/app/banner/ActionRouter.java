package app.banner;

import android.content.Context;

import com.cymevo.retrofit.apiServices.TimelineService;

import app.data.ChatState;
import app.tracking.EventTracker;
import presenters.PresentationStore;

/**
 * Carries out what a tapped banner or presentation item asks for.
 */
public class ActionRouter {
    private final DialogHelper dialogHelper = new DialogHelper();

    /**
     * Takes what ProvidedPresenterFactory passes; opening a link needs none of it.
     */
    public ActionRouter(TimelineService timelineService, PreferenceStore session, EventTracker tracker,
                        PresentationStore store, ChatState tokenStore) {
    }

    public void openUrl(Context context, String url) {
        dialogHelper.openUrl(context, url);
    }
}
