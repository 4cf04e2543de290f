/*
 * Receives the results of team-level requests, with one onDid method per kind of result. Creates
 * and loads pass the new object or the loaded list, deletes and team updates pass nothing, and
 * failures arrive through onDidFailWithError.
 */
package com.valtenor.sdk;

import java.util.List;

public interface BCTeamCallback {
    void onDidCreateApp(BCApp app);

    void onDidCreateCategories(List<BCCategory> categories);

    void onDidCreateCategory(BCCategory category);

    void onDidCreateSite(BCSite site);

    void onDidDeleteApp();

    void onDidDeleteCategory();

    void onDidDeleteSite();

    void onDidFailWithError(BCError error);

    void onDidLoadAlerts(List<BCAlert> alerts);

    void onDidLoadApps(List<BCApp> apps);

    void onDidLoadBeaconRegions(List<BCBeaconRegion> beaconRegions);

    void onDidLoadBeacons(List<BCBeacon> beacons);

    void onDidLoadCategories(List<BCCategory> categories);

    void onDidLoadSites(List<BCSite> sites);

    void onDidLoadTeamInsights(BCTeamInsights teamInsights);

    void onDidLoadTeamInvites(List<BCTeamInvite> teamInvites);

    void onDidLoadTeammates(List<BCPerson> teammates);

    void onDidSendTeamInvite(BCTeamInvite teamInvite);

    void onDidUpdateTeam();
}
