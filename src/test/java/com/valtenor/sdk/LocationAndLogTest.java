/*
 * Two separate checks share the SDK start: a simulated location fix must make the SDK fetch and
 * cache the nearby sites, and the log level bitmasks decide which SDK messages reach Robolectric's
 * ShadowLog.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** A location fix caches the sites near it; log levels decide what the SDK logs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationAndLogTest extends SdkTestSupport {

    @Test
    public void locationFixCachesTheSitesNearIt() throws Exception {
        // Both the permission and an enabled provider are set before the SDK starts, and
        // isAuthorized is checked before any fix is simulated.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        startSdk(TOKEN, ValteNorSDK.BC_OPTION_CACHE_SITES_NEARBY_BY_LOCATION, "true");
        LocationClient client = ServiceRegistry.getInstance().getLocationClient();
        assertTrue(client.isAuthorized());

        Location here = new Location("fused");
        here.setLatitude(46.0571);
        here.setLongitude(14.5060);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        SiteCacheManager sites = ServiceRegistry.getInstance().getBeaconCache();
        await(() -> sites.getSiteById("site-hall") != null && sites.getSiteById("site-foyer") != null);

        assertEquals(46.0571, client.getLastLocation().getLatitude(), 1e-9);
        assertEquals(1, requests("GET", "sites/nearby"));
        // the SDK asks for two miles around the fix; the foyer, 500 m away, comes along
        assertTrue(backend.requests.toString().contains("latitude=46.0571"));
        // Two miles is 2 × 1609.344 m = 3218.688 m, which rounds to the 3219 asked for.
        assertTrue(backend.requests.toString().contains("distance=3219"));
        assertEquals("Foyer", sites.getSiteById("site-foyer").getName());
    }

    @Test
    public void logLevelsChooseWhatIsLogged() throws Exception {
        startSdk(TOKEN);
        BCLogManager logs = BCLogManager.getInstance();
        try {
            ShadowLog.clear();
            BCAccountManager.getInstance().loadBeaconModes();
            await(() -> BCAccountManager.getInstance().getBeaconModes() != null);
            // With no level set, the client resource logs nothing under its More tag, so the
            // beacon mode load leaves zero entries.
            assertEquals(0, logged("ValteNorMore_BCClientResource"));

            // The types combine as a bitmask, so the network and scanner types are raised to the
            // More level in one call.
            logs.setLogLevel(BCLogManager.BC_LOG_TYPE_NETWORK | BCLogManager.BC_LOG_TYPE_SCANNER, BCLogManager.BC_LOG_LEVEL_MORE);
            ValteNorSDK.didEnterBackground();
            assertEquals(1, logged("ValteNorMedium_ValteNorSDK"));
            BCAccountManager.getInstance().loadTargetSpeeds();
            // going to the background reloads the beacon regions, which may be logged as well
            await(() -> loggedRequests("/targetspeeds") == 1);

            // Lowering only the network type to Less must stop the request lines that
            // loggedRequests counts.
            logs.setLogLevel(BCLogManager.BC_LOG_TYPE_NETWORK, BCLogManager.BC_LOG_LEVEL_LESS);
            BCAccountManager.getInstance().loadPlatformTypes();
            await(() -> BCAccountManager.getInstance().getPlatformTypes() != null);
            assertEquals(0, loggedRequests("/platformtypes"));
        } finally {
            // The log manager is a shared instance, so all three types go back to None even when
            // an assertion fails, which keeps this level out of later tests.
            logs.setLogLevel(BCLogManager.BC_LOG_TYPE_NETWORK | BCLogManager.BC_LOG_TYPE_SCANNER | BCLogManager.BC_LOG_TYPE_RANGER, BCLogManager.BC_LOG_LEVEL_NONE);
        }
    }

    /**
     * Counts only More-tag client resource lines that begin with a GET to the local backend and
     * name the path; other tags and methods are skipped.
     */
    private static int loggedRequests(String path) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ValteNorMore_BCClientResource")) {
            if (item.msg.startsWith("GET https://127.0.0.1") && item.msg.contains(path)) count++;
        }
        return count;
    }

    private static int logged(String tag) {
        return ShadowLog.getLogsForTag(tag).size();
    }
}
