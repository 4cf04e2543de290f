/*
 * Robolectric tests of backend banners: the top banner on the about screen, reached from home
 * through the More tab, and the popup banner on the home screen. Each test starts a new driver.
 * Banner data is changed mid-test by admin(), which sends requests straight to the backend's base
 * URL with OkHttp rather than through the app. tracked() scans the backend's tracked actions, so a
 * test can wait for SHOWN and CLICKED records of a banner id. The link a click opened is read from
 * the intent returned by started().
 */
package app.screens;

import static app.screens.Screens.started;
import static app.screens.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.cymevo.ui.activities.aboutActivity.AboutActivity;
import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.menuActivity.MoreActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.start.AppDriver;
import io.navus.timm2021.R;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Banners from the backend: the rotating top banner of a screen and the popup on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void topBannerIsShownTrackedAndOpensItsLink() throws Exception {
        HomeActivity home = Screens.home(driver, 1);
        Activity about = openAbout(home);
        assertTrue(AppDriver.texts(about).contains("TIMM 2021, Congress Center Vienna"));
        ImageView banner = about.findViewById(R.id.top_banner);
        // The banner becomes clickable only after it is ready; the bitmap check then shows that
        // its image was set.
        driver.waitUntil(banner::isClickable);
        assertTrue(banner.getDrawable() instanceof BitmapDrawable);

        banner.performClick();

        // The click opens the banner's link, and both the display and the click are tracked for
        // banner 1.
        assertEquals("https://devices.example", started(about).getDataString());
        driver.waitUntil(() -> tracked("SHOWN", "1") && tracked("CLICKED", "1"));
    }

    @Test
    public void lastSavedBannerShowsWhenTheBackendHasNone() throws Exception {
        HomeActivity home = Screens.home(driver, 1);
        ImageView first = openAbout(home).findViewById(R.id.top_banner);
        driver.waitUntil(first::isClickable);
        // Once banner 1 is removed on the backend, the app has only what it kept from the first
        // display.
        admin("DELETE", "admin/banners/1", null);

        // A new about screen must still show a clickable banner opening the same link, so the
        // banner comes from saved data.
        Activity about = driver.start(new Intent(driver.application, AboutActivity.class));

        ImageView banner = about.findViewById(R.id.top_banner);
        driver.waitUntil(banner::isClickable);
        banner.performClick();
        assertEquals("https://devices.example", started(about).getDataString());
    }

    @Test
    public void rotationGoesOnAfterAFailedFetchAndABannerWithoutLinkOpensNothing() throws Exception {
        // A short banner interval for conference 1, so fetches repeat during the 2.5 second sleep
        // below.
        driver.backend.change(1, JsonParser.parseString("{\"settings\": {\"bannerInterval\": 1}}").getAsJsonObject());
        ImageView banner = openAbout(Screens.home(driver, 1)).findViewById(R.id.top_banner);
        driver.waitUntil(banner::isClickable);
        admin("DELETE", "admin/banners/1", null);
        // the fetches of the next ticks find no banner
        Thread.sleep(2500);
        // Banner 7 has no externalUrl, unlike the other banners added here.
        admin("POST", "admin/banners", "{\"id\": 7, \"name\": \"Top Banner\", \"conferenceId\": 1, \"url\": \"images/b7.png\"}");

        // Once banner 7 is shown the banner is no longer clickable, and a click starts nothing.
        driver.waitUntil(() -> tracked("SHOWN", "7") && !banner.isClickable());
        banner.performClick();
        assertNull(shadowOf((Activity) banner.getContext()).getNextStartedActivity());
    }

    @Test
    public void popupBannerShowsOnHomeOncePerInterval() throws Exception {
        // Banner 3 is removed and banner 6 is added with a link, so the popup shows banner 6.
        admin("DELETE", "admin/banners/3", null);
        admin("POST", "admin/banners", "{\"id\": 6, \"name\": \"Popup Banner\", \"conferenceId\": 1, "
                + "\"url\": \"images/b6.png\", \"externalUrl\": \"https://popup.example\"}");

        HomeActivity home = Screens.home(driver, 1);

        driver.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        ImageView image = popup.findViewById(R.id.sponsor_ad);
        driver.waitUntil(image::isClickable);
        image.performClick();
        assertEquals("https://popup.example", started(home).getDataString());
        driver.waitUntil(() -> tracked("SHOWN", "6") && tracked("CLICKED", "6"));
        // The popup's display time is stored, and the new home screen below must not show the
        // popup again.
        assertTrue(driver.application.getPreferenceStore().getTimeOfPopupBanner() > 0);

        popup.dismiss();
        // Reset clears the latest dialog, so a null afterwards means the new home screen raised no
        // dialog.
        ShadowDialog.reset();
        driver.start(new Intent(driver.application, HomeActivity.class));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Selecting the More tab only starts an intent; the test starts it through the driver, then
     * taps the about row and starts what that row launched.
     */
    private Activity openAbout(HomeActivity home) throws Exception {
        home.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.navigation)
                .setSelectedItemId(R.id.navigation_more);
        MoreActivity more = (MoreActivity) driver.start(started(home));
        return driver.start(tap(more, "About TIMM 2021"));
    }

    /**
     * True if any tracked entry has this action and target id; both are compared as strings.
     */
    private boolean tracked(String action, String id) {
        for (JsonElement element : driver.backend.tracked()) {
            if (action.equals(element.getAsJsonObject().get("action").getAsString())
                    && id.equals(element.getAsJsonObject().get("targetId").getAsString())) return true;
        }
        return false;
    }

    private void admin(String method, String path, String json) throws Exception {
        // A null json sends no body, as the DELETE calls use it.
        RequestBody body = json == null ? null : RequestBody.create(json, MediaType.get("application/json"));
        // The response is closed unread and its status is not checked.
        new OkHttpClient().newCall(new Request.Builder().url(driver.application.getString(R.string.base_url) + path)
                .method(method, body).build()).execute().close();
    }
}
