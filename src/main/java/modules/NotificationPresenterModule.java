/*
 * Dagger module that gives each NotificationPresenter the notification activity as its view. It
 * also passes the conference service and the preference store, both resolved by the component.
 */
package modules;

import com.cymevo.retrofit.apiServices.ConferenceService;
import com.cymevo.ui.activities.notificationActivity.NotificationActivity;

import app.banner.PreferenceStore;
import dagger.Module;
import dagger.Provides;
import notifications.NotificationPresenter;

@Module
public class NotificationPresenterModule {
    private final NotificationActivity activity;

    public NotificationPresenterModule(NotificationActivity activity) {
        this.activity = activity;
    }

    /**
     * The preference store supplies the conference id when notifications are loaded.
     */
    @Provides
    public NotificationPresenter providePresenter(ConferenceService conferenceService, PreferenceStore prefs) {
        return new NotificationPresenter(activity, conferenceService, prefs);
    }
}
