/*
 * Dagger module that builds a SplashPresenter for the splash activity from the preference store
 * and the event bus.
 */
package modules;

import com.cymevo.ui.activities.splashActivity.SplashActivity;

import app.banner.PreferenceStore;
import app.events.EventBus;
import dagger.Module;
import dagger.Provides;
import splash.SplashPresenter;

@Module
public class SplashActivityModule {
    private final SplashActivity activity;

    public SplashActivityModule(SplashActivity activity) {
        this.activity = activity;
    }

    /**
     * No scope is declared, so each injection yields a new presenter.
     */
    @Provides
    public SplashPresenter providePresenter(PreferenceStore prefs, EventBus eventBus) {
        return new SplashPresenter(activity, prefs, eventBus);
    }
}
