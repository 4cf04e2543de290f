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
    private final TimelineService timelineService;
    private final PreferenceStore session;
    private final EventTracker tracker;
    private final PresentationStore store;
    private final ChatState tokenStore;
    private final DialogHelper dialogHelper = new DialogHelper();

    public ActionRouter(TimelineService timelineService, PreferenceStore session, EventTracker tracker,
                        PresentationStore store, ChatState tokenStore) {
        this.timelineService = timelineService;
        this.session = session;
        this.tracker = tracker;
        this.store = store;
        this.tokenStore = tokenStore;
    }

    public void openUrl(Context context, String url) {
        dialogHelper.openUrl(context, url);
    }
}
