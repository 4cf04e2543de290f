package com.valtenor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.valtenor.backend.SdkBackend;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The beacon's side of a GATT connection. Robolectric's Bluetooth shadows stand for the radio; this
 * sits between the shadow and the SDK's callback and answers as a ValteNor beacon would: the water
 * and milk login (triple key; the milk is what the backend derives from the beacon secret), the
 * status opcode, secure settings (IV, bulk packets, MAC checked with the secret) and the firmware
 * stream. Callbacks reach the SDK on one "radio" thread, in order, a few milliseconds after the call that
 * caused them.
 */
class GattBeacon extends BluetoothGattCallback {
    private static final UUID SERVICE = UUID.fromString("DDBFBA71-9C58-4B5F-BE23-E5FDEEF11EF4");

    private final String secret;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private BluetoothGattCallback sdk;
    private ShadowBluetoothGatt shadow;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic indicator;
    private BluetoothGattCharacteristic waterCharacteristic;
    private byte[] water;
    private boolean loggedIn;
    private boolean futureSettings;
    private byte[] iv;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();

    final List<Integer> opcodes = new ArrayList<>();
    volatile String settings;
    volatile byte[] firmware;

    GattBeacon(String address, String secret) {
        this.secret = secret;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(connection -> {
            gatt = connection;
            shadow = shadowOf(connection);
            sdk = shadow.getGattCallback();
            shadow.setGattCallback(this);
            shadow.addDiscoverableService(service());
            water = new byte[8];
            new Random().nextBytes(water);
            waterCharacteristic.setValue(concat(new byte[]{3, (byte) water.length}, water));
            loggedIn = false;
            radio.schedule(() -> shadow.notifyConnection(address), 100, TimeUnit.MILLISECONDS);
        });
    }

    private BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        indicator = characteristic(service, BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID, rw | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        indicator.addDescriptor(new BluetoothGattDescriptor(BCBeaconCommand.CLIENT_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        indicator.setValue(new byte[]{0, 0});
        waterCharacteristic = characteristic(service, BCBeaconCommand.WATER_CHARACTERISTIC_UUID, rw);
        characteristic(service, BCBeaconCommand.MILK_CHARACTERISTIC_UUID, rw);
        characteristic(service, BCBeaconCommand.BULK_CHARACTERISTIC_UUID, rw);
        characteristic(service, BCBeaconCommand.STREAM_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Hands a callback to the SDK a little later, unless the connection was closed meanwhile (as Android drops them). */
    private void deliver(Runnable callback) {
        radio.schedule(() -> {
            if (!shadow.isClosed()) {
                callback.run();
            }
        }, 5, TimeUnit.MILLISECONDS);
    }

    private void indicate(byte[] value) {
        deliver(() -> {
            indicator.setValue(value);
            sdk.onCharacteristicChanged(gatt, indicator);
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        deliver(() -> sdk.onConnectionStateChange(gatt, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        deliver(() -> sdk.onServicesDiscovered(gatt, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        deliver(() -> sdk.onDescriptorWrite(gatt, descriptor, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue().clone();
        deliver(() -> {
            characteristic.setValue(value);
            sdk.onCharacteristicRead(gatt, characteristic, status);
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue().clone();
        deliver(() -> sdk.onCharacteristicWrite(gatt, characteristic, status));
        try {
            received(characteristic.getUuid(), value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the beacon does with a write. */
    private synchronized void received(UUID uuid, byte[] value) throws Exception {
        if (uuid.equals(BCBeaconCommand.MILK_CHARACTERISTIC_UUID)) {
            loggedIn = Arrays.equals(value, SdkBackend.milkFor(secret, Base64.getEncoder().encodeToString(water)));
            indicate(new byte[]{0, (byte) (loggedIn ? 1 : 2)});
        } else if (!loggedIn) {
            indicate(new byte[]{0, 2});
        } else if (uuid.equals(BCBeaconCommand.STREAM_CHARACTERISTIC_UUID)) {
            stream.write(value);
        } else if (uuid.equals(BCBeaconCommand.BULK_CHARACTERISTIC_UUID)) {
            int opcode = value[0];
            opcodes.add(opcode);
            if (opcode == BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()) {
                indicate(Arrays.copyOf(SdkBackend.appliedStatus(String.valueOf(settings), secret), 16));
            } else if (opcode == BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE.getValue()) {
                futureSettings = true;
            } else if (opcode == BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_INITIALIZATION_VECTOR.getValue()) {
                iv = Arrays.copyOfRange(value, 1, 17);
                received.reset();
            } else if (opcode == BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA.getValue()) {
                received.write(value, 2, value.length - 2);
            } else if (opcode == BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_MAC.getValue()) {
                String sent = new String(received.toByteArray(), StandardCharsets.UTF_8).replaceAll("\u0000+$", "");
                boolean valid = Arrays.equals(Arrays.copyOfRange(value, 1, 17), SdkBackend.settingsMac(iv, sent, secret));
                if (valid) {
                    settings = sent;
                }
                if (!futureSettings) {
                    indicate(valid ? SdkBackend.appliedStatus(sent, secret) : new byte[]{0, 4});
                }
            } else if (opcode == BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_OTA.getValue()
                    || opcode == BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_ERASE_POINTER.getValue()) {
                stream.reset();
            } else if (opcode == BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GO_DFU.getValue()) {
                firmware = stream.toByteArray();
            }
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    void close() {
        radio.shutdownNow();
    }
}
