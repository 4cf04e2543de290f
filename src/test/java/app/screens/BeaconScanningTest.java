/*
 * Robolectric tests of beacon tracking. setUp starts an SDK backend from files under stubs and
 * points the SDK and the default HTTPS socket factory at it. It also turns Bluetooth on in the
 * shadow adapter and changes conference 1 so that it runs from yesterday to tomorrow with a beacon
 * token. Each call to advertise() injects one scan result and moves the main looper a second on,
 * so repeated calls play a beacon seen over time. beaconViews() counts the tracked VIEWED actions
 * for beacon-1, and the tests compare that count with and without the location permission.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valtenor.backend.SdkBackend;
import com.valtenor.sdk.ValteNorSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import app.start.AppDriver;

/**
 * Beacon scanning in the app: during its conference, with location permission, the screens range
 * through the SDK (against its backend stand-in) and track a beacon visit at most every two minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanningTest {
    /**
     * Directory holding the SDK backend's data file and keystore.
     */
    private static final Path SDK_BACKEND = Paths.get("stubs/com/valtenor/backend");
    // beacon-1 of the SDK backend's app "conference-app-token", as its radio advertises it
    private static final String EDDYSTONE_UID = "020106" + "0303AAFE" + "1716AAFE" + "00EB" + "61687109E602F514C96D000000000001" + "0000";

    private AppDriver driver;
    private SdkBackend sdkBackend;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(null);
        sdkBackend = new SdkBackend(SDK_BACKEND.resolve("sdk-backend.json"), SDK_BACKEND.resolve("backend.p12"));
        // The client context built from the same keystore lets the SDK's HTTPS connections reach
        // the backend set up above.
        HttpsURLConnection.setDefaultSSLSocketFactory(SdkBackend.clientContext(SDK_BACKEND.resolve("backend.p12")).getSocketFactory());
        ValteNorSDK.setOptions(Collections.singletonMap(ValteNorSDK.BC_OPTION_API_BASE_URL, sdkBackend.baseUrl()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the conference runs today and its settings hold the beacon token
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JsonObject changes = JsonParser.parseString("{\"conference\": {\"startsAt\": \""
                + format.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))) + "\", \"endsAt\": \""
                + format.format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)))
                + "\"}, \"settings\": {\"beaconToken\": \"conference-app-token\"}}").getAsJsonObject();
        // Applied before any screen opens, so the app loads the running dates and the token when
        // home starts.
        driver.backend().change(1, changes);
    }

    @After
    public void tearDown() {
        driver.stop();
        sdkBackend.stop();
    }

    @Test
    public void beaconVisitIsTrackedWithLocationPermissionAtMostOnceInTwoMinutes() throws Exception {
        // a returning user, who granted the location permission before
        shadowOf(driver.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Taken before home opens, so a beacon time recorded during the test is at least this
        // value.
        long start = System.currentTimeMillis();
        driver.home(1);
        // Each poll advertises once and moves time a second on, until the backend has recorded a
        // view.
        driver.waitUntil(() -> {
            advertise();
            return beaconViews() > 0;
        });
        assertTrue(driver.application.getPreferenceStore().getBeaconTime() >= start);

        // About 100 ms per poll over three real seconds gives roughly 30 advertisements and 30 app
        // seconds, well under two minutes, so no second view may be tracked.
        rangeFor(3);
        assertEquals(1, beaconViews());
    }

    @Test
    public void withoutLocationPermissionNothingIsScanned() throws Exception {
        driver.home(1);
        // No permission was granted here, so advertising for the same time must track nothing.
        rangeFor(3);
        assertEquals(0, beaconViews());
    }

    private void rangeFor(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The waitUntil condition is the loop: it advertises until the wall clock passes the end.
        driver.waitUntil(() -> {
            advertise();
            return System.currentTimeMillis() > end;
        });
    }

    /**
     * The beacon advertises once, and the app's time runs on by a second.
     */
    private static void advertise() {
        ValteNorSDK.onBLEScanResult("7A:00:00:00:00:01", "BC beacon", -60, EDDYSTONE_UID);
        // Idling advances the main looper's clock and runs what is due; the short sleep then gives
        // background work time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts the tracked entries that are VIEWED actions on a Beacon target with id beacon-1.
     */
    private int beaconViews() {
        int views = 0;
        JsonArray tracked = driver.backend().tracked();
        for (JsonElement action : tracked) {
            JsonObject a = action.getAsJsonObject();
            if ("Beacon".equals(a.get("targetType").getAsString()) && "VIEWED".equals(a.get("action").getAsString())
                    && "beacon-1".equals(a.get("targetId").getAsString())) views++;
        }
        return views;
    }
}
