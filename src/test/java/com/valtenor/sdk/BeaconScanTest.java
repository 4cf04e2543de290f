/*
 * Feeds raw BLE scan results into the SDK and checks what its beacon cache and local storage make
 * of them, using startSdk and advertiseEddystoneUid from SdkTestSupport. The first test checks
 * that an Eddystone-UID sighting is resolved by a single nearby request and marked synced, while
 * an iBeacon advertisement produces no beacon. The second waits until storage and regions are
 * filled and the SDK's executor is idle, then restarts the service and reads sites and beacons
 * back as restored.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconScanTest extends SdkTestSupport {
    private static final String UID_1 = "61687109E602F514C96D000000000001";
    private static final String UID_3 = "61687109E602F514C96D000000000003";

    @Test
    public void eddystoneAdvertisementsBecomeBeaconsWhileOtherFormatsStayUnparsed() throws Exception {
        startSdk(TOKEN);
        BeaconCacheManager cache = ServiceRegistry.getInstance().getApiClient();

        advertiseEddystoneUid("7A:00:00:00:00:01", UID_1, -60);
        // The wait requires the serial number as well, not just the beacon's presence, so the
        // checks below see the record after the backend's answer.
        await(() -> cache.getBeaconByEddystoneUid(UID_1) != null && "SN-0001".equals(cache.getBeaconByEddystoneUid(UID_1).getSerialNumber()));
        BCBeaconInternal beacon = cache.getBeaconByEddystoneUid(UID_1);
        assertEquals(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED, beacon.getSyncStatus());
        assertEquals("beacon-1", beacon.getBeaconID());
        // requests counts backend calls by method and path: one sighting should lead to exactly
        // one nearby lookup.
        assertEquals(1, requests("GET", "beacons/" + UID_1 + "/nearby"));

        // an iBeacon advertisement is manufacturer data, which only the native library decoded
        ValteNorSDK.onBLEScanResult("7A:00:00:00:00:09", "other", -60,
                "0201061AFF4C000215" + "61687109905F443691F8E602F514C96D" + "0064000AC5");
        // advertisements are handled in order: once the next one has been, so has the iBeacon one
        assertNull(cache.getBeaconByEddystoneUid(UID_3));
        advertiseEddystoneUid("7A:00:00:00:00:03", UID_3, -60);
        await(() -> cache.getBeaconByEddystoneUid(UID_3) != null);
        // No beacon is stored under the iBeacon key, because that advertisement was not parsed.
        assertNull(cache.getBeaconByIBeaconKey("61687109-905F-4436-91F8-E602F514C96D:100:10"));
        // The first beacon is still cached after the later advertisements.
        assertNotNull(cache.getBeaconByEddystoneUid(UID_1));
    }

    @Test
    public void sitesBeaconsAndRegionsAreCachedAndReadBackAfterARestart() throws Exception {
        startSdk(TOKEN);
        advertiseEddystoneUid("7A:00:00:00:00:01", UID_1, -60);
        LocalStorageManager store = ServiceRegistry.getInstance().getEventQueue();
        // Polls until storage holds both the site and the beacon, which the restart below reads
        // back.
        await(() -> store.findSiteById("site-hall") != null && store.findBeaconByEddystoneUid(UID_1) != null);
        await(() -> ServiceRegistry.getInstance().getBeaconRegionManager().getBeaconRegions().size() == 1);
        assertEquals("congress", ServiceRegistry.getInstance().getBeaconRegionManager().getBeaconRegions().get(0).getIdentifier());

        // the site's sync goes on in the background; a restart closes the old database under
        // a write still running, so the restart waits until the SDK's operations are done
        ThreadPoolExecutor operations = (ThreadPoolExecutor) ThreadPool.EXECUTOR;
        await(() -> operations.getActiveCount() == 0 && operations.getQueue().isEmpty());
        // After the service is destroyed and started again, the beacon is read from storage, which
        // its RESTORED status shows.
        service.destroy();
        startSdk(TOKEN);

        LocalStorageManager restarted = ServiceRegistry.getInstance().getEventQueue();
        BCBeaconInternal beacon = restarted.findBeaconByEddystoneUid(UID_1);
        assertEquals("SN-0001", beacon.getSerialNumber());
        assertEquals("Stage", beacon.getCategories()[0].getName());
        assertEquals(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED, beacon.getSyncStatus());
        // the other beacon of the site came with the same answer
        assertEquals("SN-0002", restarted.findBeaconByEddystoneUid("61687109E602F514C96D000000000002").getSerialNumber());
        assertEquals("Main Hall", restarted.findSiteById("site-hall").getName());
    }
}
