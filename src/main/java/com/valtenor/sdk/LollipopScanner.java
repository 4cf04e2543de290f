/*
 * Runs BLE scans through the BluetoothLeScanner API with no filters and picks a low-power or
 * low-latency mode from the current scan state. A start assigns a fresh scan id and reports
 * onScanStarted, a stop reports onScanStopped with that id, and each single or batched result that
 * has a scan record goes to onDeviceScanned.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.List;
import java.util.UUID;

class LollipopScanner extends BleScheduledScanner {

	/**
	 * Fetched at construction and again at start while still null, because the adapter returns no
	 * scanner while Bluetooth is off.
	 */
	private BluetoothLeScanner leScanner;

    public LollipopScanner(EventDispatcher eventDispatcher) {
		super(eventDispatcher);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        } else {
            LogHelper.Logger.warn("ValteNorBLEScannerScheduledLollipop", "error: mBtAdapter == null");
        }

    }

    /**
     * Returns the mode for the next start: LOW_LATENCY when adaptiveTiming is off, LOW_POWER in
     * both background states, and LOW_LATENCY in the three foreground ones.
     */
    private int restartScanScheduleThread() {
        if (!adaptiveTiming) {
            return android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY;
        }

        if(getApplicationState() == BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE
                || getApplicationState() == BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE) {
            LogHelper.Logger.trace("ValteNorBLEScannerScheduledLollipop", "scan mode low power");
            return android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER;
        } else {
            LogHelper.Logger.trace("ValteNorBLEScannerScheduledLollipop","scan mode low latency");
            return android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY;
        }
    }

    @Override
    protected boolean startScanning() {

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

            // Retried here so a scanner created while Bluetooth was off can still start once
            // Bluetooth is on.
            if (leScanner == null) {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            }

            try {
                UUID scanUUID = UUID.randomUUID();
                setScanId(scanUUID);

                if (scanListener != null){
                    LogHelper.Logger.warn("ValteNorBLEScannerScheduledLollipop", "started scanning %s", stateName(getApplicationState()));
                    scanListener.onScanStarted(scanUUID.toString(), System.currentTimeMillis());
                }

                // The mode is read at each start, so a restart after a state change picks up the
                // new mode.
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(restartScanScheduleThread()).build();
                // Null filters mean every nearby advertisement is delivered.
                leScanner.startScan(null, scanSettings, scanCallback);

            } catch (Exception err) {
                LogHelper.Logger.error("ValteNorBLEScannerScheduledLollipop", "Could not start scanning: %s", err);
                return false;
            }
        } else {
            LogHelper.Logger.warn("ValteNorBLEScannerScheduledLollipop", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");
            return false;
        }

        return true;
    }

    /**
     * Unlike start there is no adapter check; a null leScanner or any other exception is logged
     * and false is returned.
     */
    @Override
    protected boolean stopScanning() {

        try {
            LogHelper.Logger.warn("ValteNorBLEScannerScheduledLollipop", "stopped scanning");

            EventDispatcher dispatcher =scanListener;
            if (dispatcher != null) {
                dispatcher.onScanStopped(getScanId().toString(), System.currentTimeMillis());
            }

            leScanner.stopScan(scanCallback);

        } catch (Exception err) {
            LogHelper.Logger.error("ValteNorBLEScannerScheduledLollipop", "Could not stop scanning: %s", err);
            return false;
        }

        return true;
    }

    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            LogHelper.Logger.trace("ValteNorBLEScannerScheduledLollipop", "onBatchScanResults: %d", results.size());

            // Batched results reuse the single-result path with CALLBACK_TYPE_ALL_MATCHES.
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }

        }

        // Failures are only logged; no retry happens here.
        @Override
        public void onScanFailed(int errorCode) {
            LogHelper.Logger.error("ValteNorBLEScannerScheduledLollipop", "error: ScanCallback.onScanFailed with code: %d", errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            // Results without a scan record are dropped; the name comes from the advertisement
            // record, not from the device object.
            if (result != null && result.getScanRecord() != null) {
                onDeviceScanned(result.getScanRecord().getDeviceName(), result.getDevice().getAddress(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }
    };
}
