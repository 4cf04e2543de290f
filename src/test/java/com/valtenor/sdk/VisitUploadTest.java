/*
 * Runs the SDK end to end under Robolectric, from a simulated Eddystone-UID beacon to the fake
 * backend. The test advertises the beacon until the cache holds it and marks it synced. It then
 * advertises again each simulated second until a visit with serial SN-0001 is stored locally.
 * After that, advertising stops and the main looper advances until the ended visit reaches the
 * backend and is stored with both an end time and a post time. Last, a high-priority event is
 * logged and must arrive with its identifier and a session id, with no stored event left unposted.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Date;
import java.util.List;

/** A beacon visit is tracked from ranging to its end and uploaded with a logged event. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VisitUploadTest extends SdkTestSupport {
    private static final String UID_1 = "61687109E602F514C96D000000000001";

    @Test
    public void endedVisitAndLoggedEventAreUploaded() throws Exception {
        startSdk(TOKEN);
        BeaconCacheManager cache = ServiceRegistry.getInstance().getApiClient();
        advertiseEddystoneUid("7A:00:00:00:00:01", UID_1, -60);
        // The beacon is looked up twice, so a null from the first lookup ends the condition before
        // isSynced is called.
        await(() -> cache.getBeaconByEddystoneUid(UID_1) != null && cache.getBeaconByEddystoneUid(UID_1).isSynced());
        LocalStorageManager store = ServiceRegistry.getInstance().getEventQueue();
        // Advertising inside the condition keeps the beacon in range while each try moves the main
        // looper one second forward.
        await(() -> {
            advertiseEddystoneUid("7A:00:00:00:00:01", UID_1, -60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !store.findBeaconVisits("serialNumber = ?", new String[]{"SN-0001"}).isEmpty();
        });

        // the beacon falls silent: its visit ends and goes to the backend
        await(() -> {
            // Nothing is advertised here, so the beacon stays silent while each try advances five
            // simulated seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return backend.list("beaconVisits").size() > 0;
        });
        JsonObject posted = backend.list("beaconVisits").get(0).getAsJsonObject();
        assertEquals("SN-0001", posted.get("serialNumber").getAsString());
        assertEquals("site-hall", posted.get("siteID").getAsString());
        assertNotNull(posted.get("deviceUUID"));
        await(() -> {
            List<BCBeaconVisit> stored = store.findBeaconVisits("serialNumber = ?", new String[]{"SN-0001"});
            // Both times must be set: the visit has ended and has also been marked as posted.
            return stored.get(0).getEndedAt() != null && stored.get(0).getLastPostedAt() != null;
        });

        BCEvent event = new BCEvent();
        event.setEventIdentifier("badge-scanned");
        event.setEventName("Badge scanned");
        event.setBeganAt(new Date());
        BCEventManager.getInstance().logEvent(event, BCEventManager.BCEventPriority.BC_EVENT_PRIORITY_HIGH);
        await(() -> backend.list("events").size() > 0);
        JsonObject postedEvent = backend.list("events").get(0).getAsJsonObject();
        assertEquals("badge-scanned", postedEvent.get("eventIdentifier").getAsString());
        assertNotNull(postedEvent.get("sessionUUID"));
        // An empty selection means every stored event has a post time.
        await(() -> BCEvent.getStoredEventsForSelection("lastPostedAt is null", null).isEmpty());
    }
}
