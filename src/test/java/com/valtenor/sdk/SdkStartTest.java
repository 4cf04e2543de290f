/*
 * Starts the SDK with a known and an unknown token and checks the verification status, the
 * service's life, the scanner's background switch and the stop path.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkStartTest extends SdkTestSupport {

    @Test
    public void startVerifiesTheTokenAndSwitchesForegroundAndBackground() throws Exception {
        startSdk(TOKEN);

        // requests matches by prefix, so sub-paths such as beaconRegions count too; subtracting
        // the prefix with a slash leaves only the token check, for example 3 − 2 = 1 with two
        // region loads.
        assertEquals(1, requests("GET", "apps/" + TOKEN) - requests("GET", "apps/" + TOKEN + "/"));
        assertEquals(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED, ValteNorSDK.getAppTokenVerificationStatus());
        assertTrue(ValteNorSDKService.isRunning());
        assertEquals(ValteNorSDK.BCStatus.BC_STATUS_PURRING, ValteNorSDK.getStatus());
        assertEquals("TIMM 2021", ValteNorSDK.getCurrentApp().getName());
        // the app's remote options reach the settings
        assertEquals(60000, ServiceRegistry.getInstance().getSettingsStore().getCacheRefreshIntervalMillis());

        ValteNorSDK.didEnterBackground();
        assertTrue(ValteNorSDKService.getBLEScanner().isInBackground());
        // Counting before the switch lets the await wait for a new load rather than one from
        // startup.
        int regionLoads = requests("GET", "apps/" + TOKEN + "/beaconRegions");
        ValteNorSDK.didEnterForeground();
        assertFalse(ValteNorSDKService.getBLEScanner().isInBackground());
        // back in the foreground the beacon regions are loaded again
        await(() -> requests("GET", "apps/" + TOKEN + "/beaconRegions") > regionLoads);

        ValteNorSDK.stopPurring();
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Robolectric records the stop but does not destroy the service, so the test destroys it
        // and clears the field, which keeps stopAll from destroying it again.
        service.destroy();
        service = null;
        assertFalse(ValteNorSDKService.isRunning());
        assertEquals(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_NOT_PROVIDED, ValteNorSDK.getAppTokenVerificationStatus());
    }

    @Test
    public void aTokenTheBackendDoesNotKnowIsRefused() throws Exception {
        startSdk("unknown-token");

        // An unknown token is refused by the backend and marked invalid.
        assertEquals(ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_INVALID, ValteNorSDK.getAppTokenVerificationStatus());
        assertFalse(ValteNorSDKService.isRunning());
        // the refused token makes the SDK stop its service
        assertNotNull(shadowOf(app).getNextStoppedService());
    }
}
