/*
 * Declares what a GATT command needs from its host: device connect and disconnect, lookup by
 * address, completion and error reporting, and access to the current service and connection.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

interface GattController {
    void connectDevice(BluetoothDevice device);
    void disconnectDevice(BluetoothDevice device);
    BluetoothDevice getDeviceByAddress(String address);
    void onCommandFinished(BCBeaconCommand command);
    void onCommandError(BCBeaconCommand command, BCError error);
    BluetoothGattService getService();
    BluetoothGatt getGatt();
}
