package app.screens;

import android.app.Activity;
import android.content.Intent;

import com.cymevo.apiUtil.DownloadDataService;
import com.cymevo.models.apiPostModels.UserPost;
import com.cymevo.ui.activities.homeActivity.HomeActivity;

import org.robolectric.Robolectric;

import app.banner.PreferenceStore;
import app.start.AppDriver;

/**
 * Starts the app at home with a stored conference, optionally signed in as the login form would.
 */
final class SignedInStart {

    private SignedInStart() {
    }

    static Activity home(AppDriver driver, int conferenceId) throws Exception {
        PreferenceStore prefs = driver.application.getPreferenceStore();
        prefs.setTermsAccepted(true);
        Robolectric.buildService(DownloadDataService.class, new Intent().putExtra("conference_id", conferenceId)).create().startCommand(0, 1);
        driver.waitUntil(prefs::getAllDataDownloaded);
        driver.launch();
        return driver.nextUntil(HomeActivity.class);
    }

    static void signIn(AppDriver driver, String login, String password) {
        driver.application.getPreferenceStore().setUserData(driver.application.getAppComponent().userService()
                .login(new UserPost().setLogin(login).setPassword(password)).blockingGet().getData());
    }
}
