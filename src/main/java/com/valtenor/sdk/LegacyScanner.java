/*
 * Runs BLE scans through the BluetoothAdapter.startLeScan API and forwards each advertisement to
 * onDeviceScanned. Each start assigns a fresh scan id and reports onScanStarted, and each stop
 * reports onScanStopped with that same id.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.UUID;

class LegacyScanner extends BleScheduledScanner {
	
	public LegacyScanner(EventDispatcher eventDispatcher) {
		super(eventDispatcher);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    }

    /**
     * onScanStarted is sent before startLeScan is attempted; when startLeScan returns false, the
     * callback is stopped and false is returned.
     */
    @Override
    protected boolean startScanning() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            try {
                UUID scanUUID = UUID.randomUUID();
                setScanId(scanUUID);

                if (scanListener != null) {
                    LogHelper.Logger.info("ValteNorBLEScannerJellyBean", "started scanning %s", stateName(getApplicationState()));
                    scanListener.onScanStarted(scanUUID.toString(), System.currentTimeMillis());
                }

                if (!bluetoothAdapter.startLeScan(leScanCallback)) {
                    LogHelper.Logger.warn("ValteNorBLEScannerJellyBean", "mBtAdapter could not start Le Scan");
                    bluetoothAdapter.stopLeScan(leScanCallback);

                    return false;
                }
            } catch (Exception err) {
                LogHelper.Logger.warn("ValteNorBLEScannerJellyBean", "Could not start scanning: %s", err);
                return false;
            }
        } else {
            LogHelper.Logger.warn("ValteNorBLEScannerJellyBean", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");
            return false;
        }
        return true;
    }

    /**
     * Needs an enabled adapter; the stop event carries the id from the last start and is sent
     * before stopLeScan.
     */
    @Override
    protected boolean stopScanning() {

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            try {
                LogHelper.Logger.trace("ValteNorBLEScannerJellyBean", "stopped scanning");

                EventDispatcher dispatcher = scanListener;
                if (dispatcher != null) {
                    dispatcher.onScanStopped(getScanId().toString(), System.currentTimeMillis());
                }

                bluetoothAdapter.stopLeScan(leScanCallback);

            } catch (Exception err) {
                LogHelper.Logger.error("ValteNorBLEScannerJellyBean", "Could not stop scanning: %s", err);

                return false;
            }
        } else {
            LogHelper.Logger.warn("ValteNorBLEScannerJellyBean", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");
            return false;
        }

        return true;
    }

    /**
     * Passes the device's name and MAC address along with the raw advertisement bytes.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            onDeviceScanned(device.getName(), device.getAddress(), rssi, scanRecord);

        }
    };
}
