package com.valtenor.sdk;

/**
 * Receives what a BLE scanner sees: scan starts and stops, scan records and Bluetooth changes.
 */
interface EventDispatcher {
    void onScanStarted(String scanId, long startedAt);

    void onScanStopped(String scanId, long stoppedAt);

    void onScanRecord(ScanRecord scanRecord);

    void onBluetoothEnabled();

    void onBluetoothDisabled();
}
