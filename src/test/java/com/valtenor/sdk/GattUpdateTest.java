/*
 * Runs the SDK's settings and firmware updates against GattBeacon and checks both ends: what the
 * beacon accepted and recorded, and what the backend stored and was asked. Each GattBeacon is
 * built before its beacon is discovered, so its connection interceptor is in place when the SDK
 * connects. The test then waits for the first completion of the update callback and closes the
 * beacon's radio thread before asserting, so no further scheduled callbacks run while its fields
 * are read.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

/** A beacon's settings and firmware go over GATT to the beacon and are confirmed to the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GattUpdateTest extends SdkTestSupport {

    /**
     * Advertises the UID once at -60 dBm and polls until the cache holds the beacon and reports it
     * synced; the cache's own object is returned because the update calls take it.
     */
    private BCBeaconInternal discovered(String address, String uid) throws Exception {
        advertiseEddystoneUid(address, uid, -60);
        BeaconCacheManager cache = ServiceRegistry.getInstance().getApiClient();
        await(() -> cache.getBeaconByEddystoneUid(uid) != null && cache.getBeaconByEddystoneUid(uid).isSynced());
        return cache.getBeaconByEddystoneUid(uid);
    }

    private static BCBeaconCommandCallback recorder(AtomicReference<BCError> done) {
        return new BCBeaconCommandCallback() {
            @Override
            public void onDidUpdateProgress(int type, int progress, String message) {
            }

            @Override
            public void onDidUpdateStatus() {
            }

            @Override
            public void onDidComplete(BCError error) {
                // The first completion wins. A success must still arrive as a BCError, whose
                // status 0 is checked by the tests: a null argument leaves the reference null, and
                // the caller's await then times out.
                done.compareAndSet(null, error);
            }
        };
    }

    @Test
    public void settingsGoToTheBeaconAndAreConfirmed() throws Exception {
        startSdk(TOKEN);
        GattBeacon peripheral = new GattBeacon("7A:00:00:00:00:01", "beacon-1-secret");
        BCBeaconInternal beacon = discovered("7A:00:00:00:00:01", "61687109E602F514C96D000000000001");

        AtomicReference<BCError> done = new AtomicReference<>();
        ServiceRegistry.getInstance().getApiClient().updateBeaconSettings(beacon, recorder(done));
        await(() -> done.get() != null);
        peripheral.close();

        assertEquals(done.get().getMessage(), 0, done.get().getStatusCode());
        // The beacon sets settings only when the MAC it computes from its secret matches, so
        // parsing it shows that the SDK signed what it sent.
        JsonObject applied = JsonParser.parseString(peripheral.settings).getAsJsonObject();
        assertEquals(11, applied.get("minor").getAsInt());
        JsonObject stored = backend.find("beacons", "id", "beacon-1");
        assertEquals(11, stored.get("minor").getAsInt());
        assertEquals(4, stored.get("version").getAsInt());
        // A single milk request shows that the login key was fetched from the backend once for
        // this beacon.
        assertEquals(1, requests("GET", "beacons/beacon-1/milk"));
        assertEquals(1, requests("PUT", "beacons/beacon-1/versions/confirm"));
    }

    @Test
    public void firmwareIsStreamedAndConfirmed() throws Exception {
        startSdk(TOKEN);
        byte[] image = Base64.getDecoder().decode("AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=");
        BeaconCacheManager cache = ServiceRegistry.getInstance().getApiClient();

        // unencrypted: status, firmware, future settings, then the stream
        GattBeacon second = new GattBeacon("7A:00:00:00:00:02", "beacon-2-secret");
        AtomicReference<BCError> done = new AtomicReference<>();
        cache.updateBeaconFirmware(discovered("7A:00:00:00:00:02", "61687109E602F514C96D000000000002"), recorder(done));
        await(() -> done.get() != null);
        second.close();
        assertEquals(done.get().getMessage(), 0, done.get().getStatusCode());
        // The beacon takes firmware at the GO_DFU opcode from what the stream collected since the
        // last prepare or erase-pointer reset, so equality means the whole image arrived after
        // that reset.
        assertArrayEquals(image, second.firmware);
        assertEquals(Arrays.asList(29, 29), second.opcodes.subList(0, 2)); // status, then kept alive until the backend answered
        assertEquals(Arrays.asList(27, 26, 21, 22, 22, 23, 3), second.opcodes.subList(second.opcodes.size() - 7, second.opcodes.size()));
        // The beacon sets settings only on a valid MAC, so this shows the future settings were
        // signed correctly.
        assertTrue(second.settings.contains("beaconLoudness"));
        assertEquals("0.6.3", backend.find("beacons", "id", "beacon-2").get("firmwareVersion").getAsString());

        // legacy: firmware first, then connect, erase and stream
        GattBeacon third = new GattBeacon("7A:00:00:00:00:03", "beacon-3-secret");
        AtomicReference<BCError> legacy = new AtomicReference<>();
        cache.updateBeaconFirmware(discovered("7A:00:00:00:00:03", "61687109E602F514C96D000000000003"), recorder(legacy));
        await(() -> legacy.get() != null);
        third.close();
        assertEquals(legacy.get().getMessage(), 0, legacy.get().getStatusCode());
        assertArrayEquals(image, third.firmware);
        assertEquals(Arrays.asList(4, 0, 1, 2, 3), third.opcodes); // power on, erase blocks 0 and 1, erase pointer, go DFU
        assertEquals("0.6.3", backend.find("beacons", "id", "beacon-3").get("firmwareVersion").getAsString());
    }
}
