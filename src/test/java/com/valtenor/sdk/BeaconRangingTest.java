/*
 * Checks that a registered beacon manager callback receives state, ranging, beacon entry, site
 * entry and exit, all driven by Eddystone-UID advertisements simulated through SdkTestSupport. The
 * anonymous callback only records into five lists. The test polls those lists with await and
 * advances the main looper, because ranging and exit depend on looper time.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconRangingTest extends SdkTestSupport {
    /**
     * UID in the form the cache is keyed by and that advertiseEddystoneUid sends.
     */
    private static final String UID_1 = "61687109E602F514C96D000000000001";

    private final List<String> ranged = new ArrayList<>();
    private final List<String> entered = new ArrayList<>();
    private final List<String> exited = new ArrayList<>();
    private final List<String> sitesEntered = new ArrayList<>();
    /**
     * These lists are filled from callbacks and read inside await conditions.
     */
    private final List<BCBeacon.BCBeaconState> states = new ArrayList<>();

    @Test
    public void rangingEnterAndExitReachTheRegisteredCallback() throws Exception {
        BCBeaconManagerCallback callback = new BCBeaconManagerCallback() {
            @Override
            public void didRangeValteNorBeacons(List<BCBeacon> beacons) {
                for (BCBeacon beacon : beacons) {
                    ranged.add(beacon.getSerialNumber() + " " + beacon.getProximity());
                }
            }

            @Override
            public void didEnterBeacons(List<BCBeacon> beacons) {
                for (BCBeacon beacon : beacons) {
                    entered.add(beacon.getSerialNumber());
                }
            }

            @Override
            public void didExitBeacons(List<BCBeacon> beacons) {
                for (BCBeacon beacon : beacons) {
                    exited.add(beacon.getSerialNumber());
                }
            }

            @Override
            public void didEnterSite(BCSite site) {
                sitesEntered.add(site.getName());
            }

            @Override
            public void didDetermineState(BCBeacon.BCBeaconState state, BCBeacon beacon) {
                states.add(state);
            }
        };
        BCBeaconManager manager = new BCBeaconManager();
        manager.registerCallback(callback);
        // asked before the service has started: no beacon is known yet, and the region is kept
        manager.requestStateForBeacon(new BCBeacon());
        manager.startMonitoringBeaconRegion(new BCBeaconRegion("61687109-905F-4436-91F8-E602F514C96D", "stage"));
        await(() -> !states.isEmpty());
        assertEquals(BCBeacon.BCBeaconState.BC_BEACON_STATE_UNKNOWN, states.get(0));
        startSdk(TOKEN);
        assertEquals("stage", manager.getMonitoredBeaconRegions().get(0).getIdentifier());

        advertiseEddystoneUid("7A:00:00:00:00:01", UID_1, -60);
        BeaconCacheManager cache = ServiceRegistry.getInstance().getApiClient();
        // The first sighting triggers a backend lookup. The second advertisement is sent only once
        // the beacon is synced and its site is cached, so it can be ranged and tied to that site.
        await(() -> cache.getBeaconByEddystoneUid(UID_1) != null && cache.getBeaconByEddystoneUid(UID_1).isSynced()
                && ServiceRegistry.getInstance().getBeaconCache().getSiteById("site-hall") != null);
        advertiseEddystoneUid("7A:00:00:00:00:01", UID_1, -60);
        await(() -> {
            // Each poll advances the looper clock by one second, so scheduled ranging work gets to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !ranged.isEmpty() && !entered.isEmpty();
        });
        // An RSSI of -60 is expected to come out as near proximity.
        assertEquals("SN-0001 BC_PROXIMITY_NEAR", ranged.get(0));
        assertEquals("SN-0001", entered.get(0));
        assertEquals("Main Hall", sitesEntered.get(0));

        // no more advertisements: the beacon times out of ranging and its visit ends
        await(() -> {
            // Five-second steps move the clock past the ranging timeout without waiting in real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return !exited.isEmpty();
        });
        assertEquals("SN-0001", exited.get(0));
    }
}
