/*
 * Dagger module bound to one BadgeActivity; it builds BadgePresenter with that activity plus the
 * user service, preference store and API error helper supplied by the graph.
 */
package di;

import com.cymevo.retrofit.apiErrors.APIErrorMessageUtils;
import com.cymevo.retrofit.apiServices.UserService;
import com.cymevo.ui.activities.badgeActivity.BadgeActivity;

import app.banner.PreferenceStore;
import badge.BadgePresenter;
import dagger.Module;
import dagger.Provides;

@Module
public class BadgeModule {
    private final BadgeActivity activity;

    public BadgeModule(BadgeActivity activity) {
        this.activity = activity;
    }

    @Provides
    public BadgePresenter providePresenter(UserService userService, PreferenceStore prefs, APIErrorMessageUtils errors) {
        return new BadgePresenter(activity, userService, prefs, errors);
    }
}
