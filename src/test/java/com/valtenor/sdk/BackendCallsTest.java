/*
 * Drives the SDK's account, team and beacon calls against the backend that SdkTestSupport sets up,
 * and checks both what the callbacks deliver and what the backend then stores. Callback objects
 * come from calls(), which feeds each invocation into queue, and expect takes the entry for a
 * given callback method, with element 1 read as the value it delivered. logIn can only run after
 * startSdk: it sets credentials, waits for onDidLogInPerson and then reads the team from the
 * person's cache. Within a test, later steps rely on earlier ones, for example the site count set
 * before a site is created.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Account lookups, team management and the per-beacon calls against the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackendCallsTest extends SdkTestSupport {
    /**
     * Shared by every callback proxy a test creates, so calls are checked in the order their
     * callbacks complete.
     */
    private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

    private BCTeam logIn() throws Exception {
        BCAccountManager account = BCAccountManager.getInstance();
        ValteNorSDK.setCredentialsWithUserName("organizer", "secret");
        // verifyCredentials uses the credentials set on the line above, and the person's cached
        // team exists only once onDidLogInPerson has arrived.
        account.verifyCredentials(calls(BCAccountManagerCallback.class, queue));
        BCPerson person = (BCPerson) expect(queue, "onDidLogInPerson")[1];
        assertEquals("organizer", person.getUserName());
        assertTrue(account.isLoggedIn());
        // team-1 is taken from the logged-in person's cache and is not loaded again.
        return person.getCachedTeamWithTeamID("team-1");
    }

    @Test
    public void accountLookupsAndLogOff() throws Exception {
        startSdk(TOKEN);
        logIn();
        BCAccountManager account = BCAccountManager.getInstance();
        // These lookup loads report through getters and not through callbacks, so the test polls
        // until all five lists are filled.
        account.loadBeaconLoudnesses();
        account.loadBeaconModes();
        account.loadTargetSpeeds();
        account.reloadLookupModels();
        await(() -> account.getBeaconLoudnesses() != null && account.getBeaconModes() != null && account.getTargetSpeeds() != null
                && account.getPlatformTypes() != null && account.getSiteAccessTypes() != null);
        assertEquals(2, account.getBeaconLoudnesses().size());
        assertEquals("UID", account.getBeaconModes().get(1).getName());
        assertEquals(1000, account.getTargetSpeeds().get(1).getMilliseconds());
        assertEquals(1, account.getPlatformTypes().size());
        assertEquals(1, account.getSiteAccessTypes().size());

        account.logOff(calls(BCAccountManagerCallback.class, queue));
        expect(queue, "onDidLogOff");
        assertFalse(account.isLoggedIn());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        startSdk(TOKEN);
        ValteNorSDK.setCredentialsWithUserName("organizer", "guess");
        BCAccountManager.getInstance().verifyCredentials(calls(BCAccountManagerCallback.class, queue));

        // A wrong password comes back as a BCError with HTTP status 401 and leaves the account
        // logged out.
        assertEquals(401, ((BCError) expect(queue, "onDidFailWithError")[1]).getStatusCode());
        assertFalse(BCAccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void teamSitesCategoriesTeammatesAndInvites() throws Exception {
        startSdk(TOKEN);
        BCTeam team = logIn();
        BCTeamCallback callback = calls(BCTeamCallback.class, queue);

        team.getSites(false, callback);
        assertEquals(2, ((List<?>) expect(queue, "onDidLoadSites")[1]).size());
        // The cached count is set to the two sites just loaded, so the rise to 3 after createSite
        // starts from a known value.
        team.setSiteCount(2);
        BCSiteInternal site = new BCSiteInternal();
        site.setName("Poster area");
        team.createSite(site, callback);
        BCSite created = (BCSite) expect(queue, "onDidCreateSite")[1];
        assertEquals("Poster area", created.getName());
        assertEquals(3, team.getSiteCount().intValue());
        // backend.find looks a record up by a field's value and returns null once the record is
        // gone, which the delete check below relies on.
        assertEquals("team-1", backend.find("sites", "name", "Poster area").get("teamID").getAsString());
        team.deleteSite(created, callback);
        expect(queue, "onDidDeleteSite");
        assertEquals(null, backend.find("sites", "name", "Poster area"));

        BCCategory category = new BCCategory();
        category.setName("Catering");
        team.createCategory(category, callback);
        expect(queue, "onDidCreateCategory");
        BCCategory lunch = new BCCategory();
        lunch.setName("Lunch");
        BCCategory posters = new BCCategory();
        posters.setName("Posters");
        team.createCategories(new ArrayList<>(Arrays.asList(lunch, posters)), callback);
        // The two-item batch is acknowledged by a single onDidCreateCategory.
        expect(queue, "onDidCreateCategory");
        team.getCategories(true, callback);
        List<?> categories = (List<?>) expect(queue, "onDidLoadCategories")[1];
        assertEquals(4, categories.size());

        team.getTeammates(false, callback);
        List<?> teammates = (List<?>) expect(queue, "onDidLoadTeammates")[1];
        assertEquals("organizer", ((BCPerson) teammates.get(0)).getUserName());
        // An invite with no fields set is still accepted, and reloading then lists two invites.
        team.sendTeamInvite(new BCTeamInvite(), callback);
        expect(queue, "onDidSendTeamInvite");
        team.getTeamInvites(true, callback);
        assertEquals(2, ((List<?>) expect(queue, "onDidLoadTeamInvites")[1]).size());

        team.getBeacons(false, callback);
        assertEquals(3, ((List<?>) expect(queue, "onDidLoadBeacons")[1]).size());
        // of the team's two alerts, only the one of 20 May 2021 falls in the day asked for
        team.getAlertsFromDate(new Date(1621468800000L), new Date(1621555200000L), callback);
        List<?> alerts = (List<?>) expect(queue, "onDidLoadAlerts")[1];
        assertEquals(1, alerts.size());
        assertEquals("Beacon battery low", ((BCAlert) alerts.get(0)).getMessage());
        // The period count of 7 comes back as the insights' duration.
        team.getTeamInsightsForEndDate(new Date(), BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_DAY, 7, callback);
        assertEquals(7, ((BCTeamInsights) expect(queue, "onDidLoadTeamInsights")[1]).getDuration());
        team.updateTeam(team, callback);
        expect(queue, "onDidUpdateTeam");
        // the team as the SDK keeps it reaches the backend: two sites again after the delete
        assertEquals(2, backend.find("teams", "id", "team-1").get("siteCount").getAsInt());
    }

    @Test
    public void perBeaconCalls() throws Exception {
        startSdk(TOKEN);
        BCTeam team = logIn();
        BCTeamCallback teamCallback = calls(BCTeamCallback.class, queue);
        team.getBeacons(false, teamCallback);
        BCBeaconInternal beacon = null;
        // Picks SN-0002 out of the loaded beacons. The backend checks below address the same
        // beacon as beacon-2.
        for (Object b : (List<?>) expect(queue, "onDidLoadBeacons")[1]) {
            if (((BCBeacon) b).getSerialNumber().equals("SN-0002")) {
                beacon = (BCBeaconInternal) b;
            }
        }
        BCBeaconCallback callback = calls(BCBeaconCallback.class, queue);

        beacon.refreshBeacon(callback);
        expect(queue, "onDidRefreshBeacon");
        beacon.getLatestBeaconVersion(callback);
        expect(queue, "onDidGetLatestBeaconVersion");
        // The second argument is null, and the modes arrive as an array through
        // onDidGetBeaconModes.
        beacon.getBeaconModesFromApi(callback, null);
        assertEquals(2, ((BCBeaconMode[]) expect(queue, "onDidGetBeaconModes")[1]).length);
        beacon.getBeaconLoudnessesFromApi(callback, null);
        assertEquals(2, ((BCBeaconLoudness[]) expect(queue, "onDidGetBeaconLoudnesses")[1]).length);
        beacon.getBeaconTargetSpeedsFromApi(callback, null);
        assertEquals(2, ((BCTargetSpeed[]) expect(queue, "onDidGetTargetSpeeds")[1]).length);
        beacon.getBeaconRegionsInTeamFromApi(callback);
        assertEquals(1, ((BCBeaconRegion[]) expect(queue, "onDidGetBeaconRegions")[1]).length);
        beacon.getBeaconInsightsForEndDate(new Date(), BCInsights.BCInsightsPeriod.BC_INSIGHTS_PERIOD_WEEK, 3, callback);
        assertEquals(3, ((BCBeaconInsights) expect(queue, "onDidLoadBeaconInsights")[1]).getDuration());

        beacon.setName("Stage right, renamed");
        // The beacon is passed as its own update, so the local rename reaches the backend's name
        // field.
        beacon.updateBeacon(beacon, callback);
        expect(queue, "onDidUpdateBeacon");
        assertEquals("Stage right, renamed", backend.find("beacons", "id", "beacon-2").get("name").getAsString());

        team.getSites(false, teamCallback);
        BCSite foyer = null;
        for (Object s : (List<?>) expect(queue, "onDidLoadSites")[1]) {
            // Keeps the last site named Foyer, and foyer stays null if no site matches.
            foyer = ((BCSite) s).getName().equals("Foyer") ? (BCSite) s : foyer;
        }
        // A move reports through onDidRefreshBeacon, not an update callback, and changes the
        // beacon's siteID on the backend.
        beacon.moveBeaconToTeam(team, foyer, true, callback);
        expect(queue, "onDidRefreshBeacon");
        assertEquals("site-foyer", backend.find("beacons", "id", "beacon-2").get("siteID").getAsString());

        // The target site comes from the team cache that getSites filled above. With false as the
        // flag, the call reports through onDidUpdateBeacon.
        beacon.switchToTeam(team, (BCSiteInternal) team.getCachedSiteWithSiteID("site-hall"), false, callback);
        expect(queue, "onDidUpdateBeacon");
        assertEquals("site-hall", backend.find("beacons", "id", "beacon-2").get("siteID").getAsString());
    }
}
