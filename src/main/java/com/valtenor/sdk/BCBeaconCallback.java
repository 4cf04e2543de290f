/*
 * A listener for the results of beacon requests. Each onDidGet or onDidLoad callback hands over
 * the fetched object or array, and onDidFailWithError carries an error. The no-argument callbacks
 * only signal that a confirmation, refresh or update finished.
 */
package com.valtenor.sdk;

public interface BCBeaconCallback {
    void onDidConfirmBeaconVersion();

    void onDidFailWithError(BCError error);

    void onDidGetBeaconLoudnesses(BCBeaconLoudness[] loudnesses);

    void onDidGetBeaconModes(BCBeaconMode[] modes);

    void onDidGetBeaconRegions(BCBeaconRegion[] regions);

    void onDidGetBeaconVersion(BCBeaconVersion beaconVersion);

    void onDidGetLatestBeacon(BCBeacon beacon);

    void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersion);

    void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds);

    void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights);

    void onDidRefreshBeacon();

    void onDidUpdateBeacon();
}
