/*
 * Drives one command against a beacon over a BluetoothGatt connection held by a GattController: it
 * connects, tracks a BCBeaconCommandState with the time of its last change for timeout checks, and
 * reports errors to both the controller and an external BCBeaconCommandCallback. GATT results come
 * in through onGattResponse and go to currentCallback, which each login step replaces so that the
 * next result reaches the next step. Login reads the indicator status first when the indicator
 * characteristic exists, then reads the water value. It turns water into milk locally, with the
 * passcode or through a server request, writes the milk, and finally hands control to the caller's
 * continuation kept in pendingCallback. Opcodes go to the bulk characteristic as frames of one
 * opcode byte followed by an optional payload, and large buffers are sent in chunks tracked by
 * data, bulkOffset, bulkLength and chunkSize.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.util.Base64;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Base class for commands executed on a beacon over a GATT connection.
 * It handles connection state, login (water/milk exchange) and writing data to the beacon characteristics.
 */
class BCBeaconCommand {
    //region Constants
    public static final UUID INDICATOR_CHARACTERISTIC_UUID = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");

    /**
     * Login reads the water characteristic in readWater and writes the computed milk to the milk
     * characteristic in writeMilk.
     */
    public static final UUID WATER_CHARACTERISTIC_UUID = UUID.fromString("9993F233-AC1E-4139-84C2-62DB29EA081C");
    public static final UUID MILK_CHARACTERISTIC_UUID = UUID.fromString("233E302C-8BD5-42C7-9868-2F8D67555051");
    /**
     * Opcode frames, settings IV and MAC frames and bulk chunks are written here with a write
     * response; onStreamFinished also writes its single opcode byte here.
     */
    public static final UUID BULK_CHARACTERISTIC_UUID = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");
    /**
     * Only writeNextChunk writes here, and it uses the no-response write type.
     */
    public static final UUID STREAM_CHARACTERISTIC_UUID = UUID.fromString("fc2bfb4c-bc72-4382-8dfc-91fe7d05c335");

    /**
     * Descriptor of the indicator characteristic that enableIndicator writes to switch indications
     * on or off.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * 30000 ms, that is 30 s. isTimedOut compares it with the time since stateChangedAt in every
     * state.
     */
    protected static final long COMMAND_STANDARD_TIMEOUT_DURATION = 30000L;


    /**
     * Chunk size that prepareStreamData always applies; startBulkWrite takes its chunk size from
     * its caller instead.
     */
    protected static final int MAX_SUPPORTED_CHUNK_SIZE_BYTES = 16;

    //endregion

    //region Fields

    protected String identifier; // the description of the command type

    /**
     * Supplies the peripheral identifier for connecting, the firmware version check in sendOpcode
     * and the beacon ID for the milk request, and is asked to rediscover its peripheral by
     * fail(String).
     */
    protected BCBeaconInternal beacon;
    /**
     * Receives progress, status and timeout errors; every use checks it for null first, so a
     * command without one runs silently.
     */
    private BCBeaconCommandCallback commandCallback; // extern feedback
    /**
     * When this is null, connecting does nothing and every GATT read or write helper returns false
     * without touching the device.
     */
    private GattController gattController;
    public int sequence;
    protected int priority;
    protected int retriesLeft = 3; // reconnects allowed after a lost or failed connection
    /**
     * Set by milkResponseCallback from the two bytes the indicator sends back after the milk
     * write.
     */
    protected BCBeaconIndicatorResponse indicatorResponse;

    /**
     * Only setState updates stateChangedAt. The direct assignments in finish, disconnect,
     * fail(BCError) and the GATT helpers keep the old time, so the timeout keeps counting from the
     * last setState.
     */
    protected BCBeaconCommandState state;
    /**
     * Null until the first setState, and isTimedOut reads it unconditionally, so a state must have
     * been set through setState before any timeout check.
     */
    protected Date stateChangedAt; // last changed set state

    protected byte[] data; // ref to bulk data set
    /**
     * Stays within 0..bulkLength and moves forward only after a chunk write is accepted, so a
     * failed write leaves it at the start of that chunk.
     */
    protected int bulkOffset; // where did we get to up to last write call
    protected int bulkLength; // length of bulk data to write
    protected int chunkSize; // max chunk size per write

    /**
     * Flag exposed through setReady and isReady; it is independent of state.
     */
    protected boolean enabled = false;
    protected BluetoothDevice device; // device to pass to connection calls
    /**
     * Read only by writeMilkForPasscodeWaterData, which uses at most its first 16 bytes.
     */
    protected byte[] passcode;
    /**
     * Set by login from whether the service exposes the indicator characteristic; read and written
     * inside synchronized blocks in hasIndicator and setIndicatorEnabled.
     */
    protected Boolean indicatorEnabled = false; // flag for declaring a command to be in indicator mode

    //endregion

    //region Constructor
    public BCBeaconCommand(BCBeaconInternal beacon, String identifier) {
        // No controller or external callback is set here. setGattController must be called before
        // start, otherwise prepareConnection returns without doing anything.
        this.beacon = beacon;
        this.identifier = identifier;
    }
    //endregion

    //region Getters/Setters

    /**
     * Return the beacon callback when a commands completes.
     *
     * @return the beacon command callback associated.
     */
    public BCBeaconCommandCallback getCallback() {
        return commandCallback;
    }

    public GattController getGattController() {
        return gattController;
    }

    /**
     * Description for console.
     *
     * @return the identifier of the command
     */
    public String getPeripheralAddress() {
        // Returns the identifier string passed to the constructor.
        return identifier;
    }

    /**
     * Get the state we are at
     *
     * @return the current command state
     */
    public BCBeaconCommandState getState() {
        return state;
    }

    /**
     * Keeps the last set date of change of state for timeout detection
     *
     * @return a date that can be used to timeout with
     */
    public Date getStateTime() {
        return stateChangedAt;
    }

    /**
     * convey the message to the external world to update progress in UI
     *
     * @param progress the progress value
     * @param message optional
     */
    protected void updateProgress(int progress, String message) {
        // updateProgress and setProgress differ only in the first code they pass to
        // onDidUpdateProgress.
        if (getCallback() != null) {
            getCallback().onDidUpdateProgress(256, progress, message);
        }
    }

    /**
     * convey the message to the external world to update progress in UI
     *
     * @param progress the progress value
     * @param message optional
     */
    protected void setProgress(int progress, String message) {
        if (getCallback() != null) {
            getCallback().onDidUpdateProgress(257, progress, message);
        }
    }

    /**
     * convey the message to the external world to update status in UI
     * 
     */
    protected void startUpdate() {
        if (getCallback() != null) {
            getCallback().onDidUpdateStatus();
        }
    }

    /**
     * Marks the command as preparing for connection.
     */
    public void prepareForConnection() {
        // Going through setState stamps the time, so the silent 30 s timeout for this state counts
        // from here.
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
    }

    /**
     * Starts connecting to the beacon's peripheral.
     */
    public void prepareConnection() {
        // The device is looked up by the beacon's peripheral identifier. If none is found,
        // fail(String) marks the command FAILED and asks the beacon to rediscover its peripheral.
        if (gattController != null) {
            device = gattController.getDeviceByAddress(beacon.getPeripheralIdentifier());
            if (device != null) {
                // The state is set before connectDevice so that the connecting timeout, with its
                // -1 error, already counts while the connection is pending.
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING);
                gattController.connectDevice(device);
            } else {
                fail("Peripheral is null");
            }
        }
    }

    /**
     * Runs the command; by default it connects to the beacon.
     */
    public void start() {
        // Subclasses can override start or connect; the base chain is start, then connect, then
        // prepareConnection.
        connect();
    }

    /**
     * Connects to the beacon; subclasses may first prepare what the connection needs.
     */
    public void connect() {
        prepareConnection();
    }

    /**
     * Disconnect a beacon
     */
    public void disconnect() {
        // Assigned directly, so stateChangedAt keeps the time of the previous setState and the
        // generic timeout branch measures from then.
        state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_DISCONNECTING;
        if (gattController != null) {
            // Uses the device found by prepareConnection.
            gattController.disconnectDevice(device);
        }
    }

    /**
     * Called when the command has been executed and completed
     */
    public void finish() {
        // The state is already FINISHED when the controller is notified; stateChangedAt is not
        // updated.
        state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
        if (gattController != null) {
            gattController.onCommandFinished(this);
        }
    }

    /**
     * Checks whether the command has stayed in its current state for longer than the timeout.
     *
     * @return true if the command timed out
     */
    public boolean isTimedOut() {
        // A time strictly greater than 30000 ms after the last setState counts as a timeout. For
        // example, a state set at t=0 and checked at 30000 ms gives false, and checked at 30001 ms
        // gives true. READY reports error -4 through the callback, CONNECTING reports -1, and
        // PREPARING_FOR_CONNECTION and all other states return true without any callback. Each
        // expired branch returns true whether or not a callback is set.
        if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_READY) {
            if (System.currentTimeMillis() - getStateTime().getTime() > COMMAND_STANDARD_TIMEOUT_DURATION) {
                LogHelper.Logger.trace("BCBeaconCommand", "BeaconCommandM did canceling command with Ready timeout");
                if (getCallback() != null) {
                    BCError error;
                    error = new BCError(-4, "command ready timeout(30s), check bluetooth.");
                    getCallback().onDidComplete(error);
                    return true;
                }
                return true;
            }
        } else if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION) {
            if (System.currentTimeMillis() - getStateTime().getTime() > COMMAND_STANDARD_TIMEOUT_DURATION) {
                return true;
            }
        } else if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING) {
            if (System.currentTimeMillis() - getStateTime().getTime() > COMMAND_STANDARD_TIMEOUT_DURATION) {
                LogHelper.Logger.trace("BCBeaconCommand", "BeaconCommandM did canceling command with connecting timeout");
                if (getCallback() != null) {
                    BCError error;
                    error = new BCError(-1, "connecting timeout(30s)");
                    getCallback().onDidComplete(error);
                    return true;
                }
                return true;
            }
        } else {
            // This branch covers every remaining state, FINISHED and FAILED included, so a command
            // left in any state for over 30 s reports true.
            if (System.currentTimeMillis() - getStateTime().getTime() > COMMAND_STANDARD_TIMEOUT_DURATION) {
                LogHelper.Logger.trace("BCBeaconCommand", "BeaconCommandM did cancelling command with command state timeout");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the flag that login sets when it finds the indicator characteristic.
     */
    protected boolean hasIndicator() {
        boolean enabled;
        synchronized (indicatorEnabled) {
            enabled = indicatorEnabled;
        }
        return enabled;
    }

    protected void setIndicatorEnabled(boolean inIndicatorMode) {
        synchronized (indicatorEnabled) {
            indicatorEnabled = inIndicatorMode;
        }
    }
    //endregion

    //region Public Methods and Private Characteristic Getters

    /**
     * Fails the command with the given message.
     *
     * @param statusText the message
     */
    public void fail(String statusText) {
        // setState stamps FAILED with a new time. fail(BCError) then reports error -1 to the
        // controller, and only this overload asks the beacon to rediscover its peripheral.
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
        fail(new BCError(-1,  statusText));
        beacon.needsToRediscoverPeripheral();
    }

    public void setReady(boolean e) {
        enabled = e;
    }

    public boolean isReady() {
        return enabled;
    }

    /**
     * Sets the external callback. The CommandCallback overload further down instead replaces
     * currentCallback, and Java picks between the two by the static argument type.
     */
    public void setCallback(BCBeaconCommandCallback commandCallback) {
        this.commandCallback = commandCallback;
    }

    public void setGattController(GattController controller) {
        gattController = controller;

    }

    /**
     * Changes the state and records the time of the change.
     *
     * @param state the new state
     */
    public void setState(BCBeaconCommandState state) {
        // The time changes only on a real change of state, so setting the same state again does
        // not extend its timeout. The state is still logged on every call.
        BCBeaconCommandState prevState = this.state;
        if (state != prevState) {
            this.state = state;
            stateChangedAt = new Date();
        }
        // getDisplayName is called on the argument, so state must not be null.
        LogHelper.Logger.trace("BCBeaconCommand", "Beacon command state changed from %s to %s", prevState == null ? "null" : prevState.getDisplayName(), state.getDisplayName());

    }

    /**
     * Passes a GATT result to the current callback.
     */
    public void onGattResponse(Object callback) {
        // GATT results are handed in here as an Object; the login callbacks cast it to
        // BluetoothGattCharacteristic or check for BluetoothGattDescriptor. With the initial
        // finishCallback still in place, any result marks the command FINISHED.
        if (this.currentCallback != null) {
            this.currentCallback.onResult(callback);
        }
    }

    /**
     * Marks the command as failed and reports the error to the controller.
     *
     * @param error the generalised ValteNor SDK error
     */
    public void fail(BCError error) {
        // Assigned directly, so the time of the previous state is kept; unlike fail(String), the
        // beacon is not asked to rediscover its peripheral.
        state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
        if (gattController != null) {
            gattController.onCommandError(this, error);
        }
    }

    /**
     * Returns true once the read has been issued; the value arrives later through onGattResponse.
     * A missing service marks the state FAILED without telling the controller, and the caller
     * usually follows a false result with fail(String).
     */
    public boolean readCharacteristic(UUID characteristicUUID) {
        if (gattController == null) {
            return false;
        }

        BluetoothGatt gatt = gattController.getGatt();
        if (gatt != null) {
            BluetoothGattService bluetoothGattService = gattController.getService();
            if (bluetoothGattService == null) {
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                return false;
            }
            BluetoothGattCharacteristic bleChar = bluetoothGattService.getCharacteristic(characteristicUUID);
            gatt.readCharacteristic(bleChar);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Write some bytes to a characteristic.
     *
     * @param bytes   the bytes to write
     * @param charUUID the characteristic to write to
     * @return true if the write went ok
     */
    public boolean writeCharacteristic(byte[] bytes, UUID charUUID) {

        // Same lookup as readCharacteristic. The value is set on the characteristic object and the
        // write is issued, and the confirmation arrives later through onGattResponse.
        if (gattController == null) {
            return false;
        }

        BluetoothGatt gatt = gattController.getGatt();

        if (gatt != null) {
            BluetoothGattService bluetoothGattService = gattController.getService();
            if (bluetoothGattService == null) {
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                return false;
            }
            BluetoothGattCharacteristic bleChar = bluetoothGattService.getCharacteristic(charUUID);
            bleChar.setValue(bytes);
            gatt.writeCharacteristic(bleChar);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Used by writeNextChunk for the stream characteristic.
     */
    public boolean writeWithoutResponse(byte[] bytes, UUID charUUID) {

        if (gattController == null) {
            return false;
        }

        BluetoothGatt gatt = gattController.getGatt();

        if (gatt != null) {
            BluetoothGattService bluetoothGattService = gattController.getService();
            if (bluetoothGattService == null) {
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                return false;
            }
            BluetoothGattCharacteristic bleChar = bluetoothGattService.getCharacteristic(charUUID);


            bleChar.setValue(bytes);
            // The write type must be set before writeCharacteristic so that the platform sends the
            // value without waiting for a response.
            bleChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            gatt.writeCharacteristic(bleChar);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Enabling sets local notification and writes ENABLE_INDICATION_VALUE to the descriptor;
     * disabling writes DISABLE_NOTIFICATION_VALUE. The descriptor write completes asynchronously,
     * and its result is what readStatusCallback waits for. Unlike the read and write helpers, a
     * missing gatt also marks the state FAILED here.
     */
    protected boolean enableIndicator(boolean enable) {

        if (gattController == null) {
            return false;
        }
        BluetoothGatt gatt = gattController.getGatt();

        if (gatt == null) {
            state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
            return false;
        }
        BluetoothGattService bluetoothGattService = gattController.getService();
        if (bluetoothGattService == null) {
            state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
            return false;
        }
        BluetoothGattCharacteristic indicatorCharacteristic = bluetoothGattService.getCharacteristic(INDICATOR_CHARACTERISTIC_UUID);
        if (indicatorCharacteristic == null) {
            state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
            return false;
        }
        // Local notification only lets the platform deliver the values; the descriptor write below
        // is what asks the peripheral to send indications.
        gatt.setCharacteristicNotification(indicatorCharacteristic, enable);
        BluetoothGattDescriptor descriptor = indicatorCharacteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        LogHelper.Logger.trace("BCBeaconCommand", "enable indicator %s", enable);

        gatt.writeDescriptor(descriptor);
        return true;

    }

    /**
     * Writes the next chunk of the data to the bulk characteristic.
     */
    protected void writeNextBulkPacket() {

        // Sends the next min(chunkSize, remaining) bytes. For example, 40 bytes with chunkSize 16
        // go out as 16, 16 and 8, with bulkOffset at 16, 32 and 40. Callers must stop once
        // bulkOffset equals bulkLength, because a further call would write a zero-length chunk.
        int howManyBytesToWrite = Math.min(chunkSize, bulkLength - bulkOffset);
        byte[] chunk = new byte[howManyBytesToWrite];
        System.arraycopy(data, bulkOffset, chunk, 0, chunk.length);
        LogHelper.Logger.trace("BCBeaconCommand", "writing bulk data: %s", GsonProvider.getGson().toJson(chunk));

        boolean ok = writeCharacteristic(chunk, BULK_CHARACTERISTIC_UUID);
        if (!ok) {
            fail("write bulk data fail.");
            return; // tried to write but failed
        }

        // Advanced only after the write was accepted, so the offset always marks the first byte
        // not yet sent.
        bulkOffset += howManyBytesToWrite;
    }

    /**
     * Writes the next chunk of the data to the stream characteristic without response.
     */
    protected void writeNextChunk() {
        // Same slicing as writeNextBulkPacket, but it uses the stream characteristic with
        // no-response writes.
        int howManyBytesToWrite = Math.min(chunkSize, bulkLength - bulkOffset);
        byte[] chunk = new byte[howManyBytesToWrite];
        System.arraycopy(data, bulkOffset, chunk, 0, chunk.length);
        LogHelper.Logger.trace("BCBeaconCommand", "writing stream data: %s", GsonProvider.getGson().toJson(chunk));

        boolean ok = writeWithoutResponse(chunk, STREAM_CHARACTERISTIC_UUID);
        if (!ok) {
            fail("write gravy data fail.");
            return; // tried to write but failed
        }

        bulkOffset += howManyBytesToWrite;
    }

    /**
     * Writes the Go DFU opcode to the bulk characteristic.
     */
    protected void onStreamFinished() {
        // The single byte is the GO_DFU opcode value 3. This bypasses sendOpcode, so the firmware
        // version check there does not apply.
        boolean ok = writeCharacteristic(new byte[]{(byte) BCBeaconOpcode.BC_BEACON_OPCODE_GO_DFU.getValue()}, BULK_CHARACTERISTIC_UUID);
        if (!ok) {
            LogHelper.Logger.trace("BCBeaconCommand", "DFU write status op fail.");
            fail("write DFU op fail.");
            return; // tried to write but failed
        }
    }

    /**
     * Sets data and resets offset
     *
     * @param bytes the data to write.
     */
    protected void prepareStreamData(byte[] bytes) {
        // Chunk size is fixed at 16. Nothing is written here; the caller then calls writeNextChunk
        // repeatedly, for example seven times for 100 bytes (six 16-byte chunks and one 4-byte
        // chunk).
        bulkOffset = 0;
        bulkLength = bytes.length;
        chunkSize = MAX_SUPPORTED_CHUNK_SIZE_BYTES;
        data = bytes;

        LogHelper.Logger.trace("BCBeaconCommand", "stream data to write: %d bytes, %s", bytes.length, GsonProvider.getGson().toJson(bytes));
    }

    /**
     * Internal step handler for GATT results; it is separate from the external
     * BCBeaconCommandCallback.
     */
    interface CommandCallback {
        void onResult(Object value);
    }

    /**
     * Default handler: any result sets FINISHED directly, without a new time and without notifying
     * the controller.
     */
    CommandCallback finishCallback = new CommandCallback() {
        @Override
        public void onResult(Object value) {
            state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
        }
    };

    /**
     * currentCallback receives the next GATT result. pendingCallback holds the caller's
     * continuation across the login steps and is run or handed over once the milk has been
     * written.
     */
    protected CommandCallback currentCallback = finishCallback;
    private CommandCallback pendingCallback = null;

    /**
     * milk keeps the last value from writeMilkForWaterData for milkWriteCallback. loginStatus is
     * the indicator value read in readStatusCallback and is required for the TRIPLE_KEY path.
     */
    private byte[] milk = null;
    private byte[] loginStatus = null;
    /**
     * Dispatches on the water value's length. 4 bytes give an ack write, 8 bytes use the passcode
     * path, 5 to 7 and 9 to 18 bytes carry a two-byte header, and any other length gets four zero
     * bytes. Because the 8-byte check runs first, the header branch never sees 8 bytes.
     */
    CommandCallback waterCallback = new CommandCallback() {
        @Override
        public void onResult(Object value) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) value;
            if (ch.getUuid().compareTo(WATER_CHARACTERISTIC_UUID) == 0) {
                byte[] data = ch.getValue();
                LogHelper.Logger.trace("BCBeaconCommand", "water: %s", GsonProvider.getGson().toJson(data));
                // Passing true makes writeMilk hand control straight to pendingCallback instead of
                // waiting for an indicator response.
                if (data.length == 4) {
                    writeMilkForWaterData(data, true);
                    return;
                } else if (data.length == 8) {
                    writeMilkForPasscodeWaterData(data);
                } else if (data.length > 4 && data.length <= 18) {
                    // Byte 0 holds the security type and byte 1 the payload length, which must
                    // equal the total length minus 2. For example, 12 bytes with data[1]=10 pass,
                    // while data[1]=9 fails.
                    byte secType = data[0];
                    byte dataLength = data[1];

                    // Sanity check
                    if (!(data.length - 2 == dataLength)) {
                        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
                        fail("Water length does not match length in header");

                        return;
                    }

                    byte[] waterData = new byte[dataLength];
                    System.arraycopy(data, 2, waterData, 0, dataLength);
                    LogHelper.Logger.trace("BCBeaconCommand", "secType: %d, waterData: %s", secType, GsonProvider.getGson().toJson(waterData));

                    // TRIPLE_KEY is handled only when loginStatus was read through the indicator
                    // path; otherwise it falls through to the remaining checks.
                    if (secType == BCBeaconUpdates.BCBeaconSecurityType.NONE.getValue()) {
                        writeMilkForWaterData(waterData);
                    } else if (secType == BCBeaconUpdates.BCBeaconSecurityType.PASSCODE.getValue()) {
                        writeMilkForPasscodeWaterData(waterData);
                    } else if (secType == BCBeaconUpdates.BCBeaconSecurityType.TRIPLE_KEY.getValue()
                            && loginStatus != null) {
                        // The state is set before the asynchronous request so that onSuccess can
                        // check that the command is still waiting for this milk.
                        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_GET_MILK_FROM_API);
                        getMilkFromApi(waterData, loginStatus);
                    } else if (secType == BCBeaconUpdates.BCBeaconSecurityType.TWO_KEY.getValue()
                            || secType == BCBeaconUpdates.BCBeaconSecurityType.LEGACY.getValue()) {
                        writeMilkForWaterData(waterData);
                    } else {
                        LogHelper.Logger.trace("BCBeaconCommand", "Security type not recognized or not valid");
                        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
                        fail("Security type not recognized or not valid");
                    }

                } else {
                    // auth is probably disabled, ack
                    LogHelper.Logger.trace("BCBeaconCommand", "auth is probably disabled");
                    // Lengths outside the handled ranges are answered with four zero bytes, using
                    // ackWrite false.
                    writeMilkForWaterData(new byte[]{0x00, 0x00, 0x00, 0x00}, false);
                }
            } else if (ch.getUuid().compareTo(INDICATOR_CHARACTERISTIC_UUID) == 0) {
                // Indicator values arriving during this step are only logged, and currentCallback
                // stays waterCallback.
                LogHelper.Logger.trace("BCBeaconCommand", "indicator data druing writing milk: %s", GsonProvider.getGson().toJson(ch.getValue()));
            }
        }
    };

    /**
     * On a descriptor result it writes the stored milk, moves to LOGIN_WRITE_MILK and makes
     * loginStatusCallback the next handler through the CommandCallback overload of setCallback.
     */
    CommandCallback milkWriteCallback = new CommandCallback() {
        @Override
        public void onResult(Object value) {
            if (value instanceof BluetoothGattDescriptor) {
                boolean ret = writeCharacteristic(milk, MILK_CHARACTERISTIC_UUID);
                if (!ret) {
                    fail("Write milk fail");
                    return; // tried to write but failed
                }

                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK);
                setCallback(loginStatusCallback);
                LogHelper.Logger.trace("BCBeaconCommand", "write milk");
            }
        }
    };

    /**
     * Needs at least two bytes from the indicator. It turns local notification for the indicator
     * back on and then runs pendingCallback, which must have been set by login or readWater,
     * before clearing it.
     */
    CommandCallback loginStatusCallback  = new  CommandCallback() {
        @Override
        public void onResult(Object value) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)value;
            if (ch == null || ch.getValue() == null || ch.getValue().length < 2) {
                fail("error data from indicator output.");
                return;
            }
            byte[] data = ch.getValue();
            byte op = data[0];
            byte result = data[1];

            // need to enable indicator
            if (gattController != null) {
                BluetoothGatt gatt = gattController.getGatt();
                BluetoothGattService bluetoothGattService = gattController.getService();
                if (gatt != null && bluetoothGattService != null) {
                    gatt.setCharacteristicNotification(bluetoothGattService.getCharacteristic(INDICATOR_CHARACTERISTIC_UUID), true);
                }
            }

            pendingCallback.onResult(null);
            pendingCallback = null;
            LogHelper.Logger.trace("BCBeaconCommand", "mLoginStatusNotifiedCallback read indicator");
        }
    };

    /**
     * Handles two steps in turn. A descriptor result from the indicator enabling in login starts a
     * read of the indicator characteristic. The indicator value that comes back is stored as
     * loginStatus, and the water read follows. Any other result, or a read that cannot be issued,
     * fails the command.
     */
    CommandCallback readStatusCallback = new CommandCallback() {
        @Override
        public void onResult(Object value) {
            if (value instanceof  BluetoothGattDescriptor) {
                BluetoothGattDescriptor des = (BluetoothGattDescriptor)value;
                if (readCharacteristic(INDICATOR_CHARACTERISTIC_UUID)) {
                    setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_READ_STATUS);
                    LogHelper.Logger.trace("BCBeaconCommand", "reading status");
                    return;
                }
            } else if (value instanceof BluetoothGattCharacteristic){
                BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic)value;
                if (ch.getUuid().compareTo(INDICATOR_CHARACTERISTIC_UUID) == 0) {
                    loginStatus = ch.getValue();
                    LogHelper.Logger.trace("BCBeaconCommand", "read status: %s", GsonProvider.getGson().toJson(loginStatus));
                    // pendingCallback is passed on so that readWater stores it again after
                    // switching currentCallback to waterCallback.
                    readWater(pendingCallback);
                    return;
                }
            }
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
            fail("callbackLoginReadStatusIndicator fail");
        }
    };

    public void setCallback(CommandCallback callback) {
        currentCallback = callback;
    }

    /**
     * Starts the login. When the indicator characteristic is present it is enabled and the login status is read
     * first, otherwise the water is read directly.
     *
     * @param callback to call when milk is written
     */
    public void login(CommandCallback callback) {
        // Needs both gatt and service. pendingCallback is stored before the indicator is enabled
        // so that readStatusCallback can forward it later. Without an indicator characteristic,
        // login goes straight to readWater.
        if (gattController != null && gattController.getGatt() != null) {
            BluetoothGattService bluetoothGattService = gattController.getService();
            if (bluetoothGattService != null) {
                BluetoothGattCharacteristic indicatorCharacteristic = bluetoothGattService.getCharacteristic(INDICATOR_CHARACTERISTIC_UUID);
                LogHelper.Logger.trace("BCBeaconCommand", "CH_UUID_INDICATOR is %s",
                        indicatorCharacteristic == null ? "null" : indicatorCharacteristic.getUuid().toString());
                setIndicatorEnabled(indicatorCharacteristic != null);
                pendingCallback = callback;
                if (indicatorCharacteristic != null) {
                    enableIndicator(true);
                    setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_ENABLE_INDICATOR);
                    // The descriptor write result arrives asynchronously, so setting the handler
                    // after enableIndicator still leaves readStatusCallback in place to receive
                    // it.
                    setCallback(readStatusCallback);
                    return;
                }
                LogHelper.Logger.trace("BCBeaconCommand", "call legacy login 2.");
                readWater(callback);
                return;
            }
        }
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
        fail("Read water fail");
    }

    /**
     * Reads the water characteristic; the milk computed from it is written afterwards.
     *
     * @param callback to call when milk is written
     */
    public void readWater(CommandCallback callback) {
        // On success it sets LOGIN_READ_WATER, routes the read result to waterCallback and
        // replaces pendingCallback. If the read cannot be issued, only fail runs.
        boolean ret = readCharacteristic(WATER_CHARACTERISTIC_UUID);
        if (!ret) {
            fail("Read water fail");
            return; // tried to write but failed
        }
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_READ_WATER);
        setCallback(waterCallback);
        pendingCallback = callback; // would call after milk written

        LogHelper.Logger.trace("BCBeaconCommand", "read water");
    }

    private void writeMilk(byte[] data) {
        writeMilk(data, false);
    }

    /**
     * After the milk write is issued, it chooses who receives the next result. With ackWrite false
     * and an indicator present, milkResponseCallback waits for both the write confirmation and the
     * indicator reply. Otherwise the caller's continuation becomes currentCallback and
     * pendingCallback is cleared.
     */
    private void writeMilk(byte[] milk, boolean ackWrite) {
        boolean ret = writeCharacteristic(milk, MILK_CHARACTERISTIC_UUID);
        if (!ret) {
            fail("milk mixed passcode fail");
            return; // tried to write but failed
        }

        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK);

        // If indicator is available and no ack write has to be done
        BluetoothGattService bluetoothGattService = gattController.getService();
        BluetoothGattCharacteristic ch_indicator = bluetoothGattService != null ? bluetoothGattService.getCharacteristic(INDICATOR_CHARACTERISTIC_UUID) : null;

        if (!ackWrite && bluetoothGattService != null && ch_indicator != null) {
            setCallback(milkResponseCallback);
            LogHelper.Logger.trace("BCBeaconCommand", "waiting for milk response.");
        } else {
            // The caller's continuation receives the next GATT result directly.
            setCallback(pendingCallback);
            pendingCallback = null;
            LogHelper.Logger.trace("BCBeaconCommand", "write milk.");
        }
    }

    /**
     * The two flags persist across calls, so the milk write confirmation and the indicator reply
     * may arrive in either order. pendingCallback runs only after both have been seen and the
     * reply was SUCCESS or DISABLED.
     */
    CommandCallback milkResponseCallback = new CommandCallback() {
        private boolean ch_write = false;
        private boolean ch_indicator = false;

        @Override
        public void onResult(Object value) {
            BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) value;
            if (ch != null && ch.getUuid().compareTo(MILK_CHARACTERISTIC_UUID) == 0) {
                ch_write = true;
                LogHelper.Logger.trace("BCBeaconCommand", "milk write done. waiting for indicator");
            } else if (ch != null && ch.getUuid().compareTo(INDICATOR_CHARACTERISTIC_UUID) == 0) {
                ch_indicator = true;
                byte[] milkRes = ch.getValue();
                LogHelper.Logger.trace("BCBeaconCommand", "milk response from indicator. %s", GsonProvider.getGson().toJson(milkRes));
                if (milkRes.length < 2) {
                    fail("Unrecognized milk Response 2");
                    return;
                }
                // Bytes are sign-extended before combining. For example, {0x00,0x01} gives 1,
                // which is SUCCESS, {0x01,0x01} gives 257, which getType maps to UNKNOWN and
                // fails, and {0x00,0x81} gives -127, which also maps to UNKNOWN.
                int intRes =  (milkRes[0] << 8) + milkRes[1];

                LogHelper.Logger.trace("BCBeaconCommand", "milk response: %s, result:%s", milkRes.toString(), intRes);

                indicatorResponse = BCBeaconIndicatorResponse.getType(intRes);
                if (indicatorResponse == BCBeaconIndicatorResponse.LOGIN_RESULT_SUCCESS || indicatorResponse == BCBeaconIndicatorResponse.LOGIN_RESULT_DISABLED) {
                    // login accepted, continue below
                } else if (indicatorResponse == BCBeaconIndicatorResponse.LOGIN_RESULT_FAILED) {
                    fail("LOGIN_RESULT_FAILED Command Failed Login");
                    return;
                } else {
                    fail("Unrecognized milk Response");
                    return;
                }
            }

            // Also reached for results from other characteristics; nothing happens until both
            // flags are set.
            if (ch_indicator && ch_write) {
                LogHelper.Logger.trace("BCBeaconCommand", "milk done and indicator done.");
                pendingCallback.onResult(null);
            }
        }
    };


    /**
     * The value returned by SecurityUtils.nativeCompositor is cast to byte[] and sent as the
     * payload of WRITE_VERSION_LINE_1.
     */
    public void writeControlData(byte flags, int uuidVersion, byte status, byte mode, int major, int minor, int timeout) {
        LogHelper.Logger.trace("BCBeaconCommand", "loudness: %d,targetSpeedMs:%d,measuredPowerAt1Meter:%d,beaconMode:%d,major:%d,minor:%d", flags, uuidVersion, status, mode, major, minor);
        byte[] firstLine = (byte[]) SecurityUtils.nativeCompositor(flags, uuidVersion, status, mode, major, minor, timeout, 10000);

        sendOpcode(BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_1, firstLine);
    }

    /**
     * A 36-character UUID with dashes becomes 32 hex characters and 16 bytes. Any other length
     * gives an empty payload, so only the opcode byte is sent.
     */
    public void writeUuid(String uuidStr) {
        byte[] newUuid = hexToBytes(uuidStr);
        sendOpcode(BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_2, newUuid);
    }

    public void writeByte(byte firmwareVersionMajor) {
        // One-byte payload sent with WRITE_VERSION_LINE_3.
        byte[] newFirmwareVersion = new byte[]{firmwareVersionMajor};
        sendOpcode(BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_3, newFirmwareVersion);
    }

    /**
     * Frame of 17 bytes: opcode 21 followed by the first 16 bytes of ivBytes, which must hold at
     * least 16 bytes or arraycopy throws.
     */
    protected void writeSettingsKey(byte[] ivBytes) {
        byte[] result = new byte[17];
        result[0] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_INITIALIZATION_VECTOR.getValue();
        System.arraycopy(ivBytes, 0, result, 1, 16);
        writeCharacteristic(result, BULK_CHARACTERISTIC_UUID);
        LogHelper.Logger.trace("BCBeaconCommand", "writing iv...");
    }

    /**
     * Same 17-byte layout as writeSettingsKey, but with opcode 23.
     */
    protected void writeMac(byte[] macBytes) {
        byte[] result = new byte[17];
        result[0] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_MAC.getValue();
        System.arraycopy(macBytes, 0, result, 1, 16);
        writeCharacteristic(result, BULK_CHARACTERISTIC_UUID);
        LogHelper.Logger.trace("BCBeaconCommand", "writing mac data...");
    }

    /**
     * Builds a frame of the opcode byte followed by any payload and writes it to the bulk
     * characteristic. Firmware older than 0.3.0 accepts only RESTART, sent as 1, and RESET, sent
     * as 2, with no payload. For example, RESTART goes out as {1} on old firmware and {11}
     * otherwise. A null or empty payload gives a one-byte frame.
     */
    public void sendOpcode(BCBeaconCommand.BCBeaconOpcode opcode, byte[] optionalBulkData) {
        LogHelper.Logger.trace("BCBeaconCommand", "writeOpcode %s",opcode);
        byte opcodeByte;
        opcodeByte = (byte) opcode.getValue();
        if (beacon.isFirmwareVersionFromAdDataLessThanVersion("0.3.0")) {
            // limited opcode set available
            if (opcode == BCBeaconOpcode.BC_BEACON_OPCODE_RESTART) {
                 opcodeByte = 1;
            } else if (opcode == BCBeaconOpcode.BC_BEACON_OPCODE_RESET) {
                opcodeByte = 2;
            } else {
                // The direct assignment comes first, so the setState inside fail sees no change
                // and keeps the previous state time.
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                fail("fw < 030 and opcode not supported: "+ opcode);
                LogHelper.Logger.trace("BCBeaconCommand", "fw < 030 and opcode not supported: %s", opcode);
                return;
            }
            if (optionalBulkData != null && optionalBulkData.length > 0) {
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                fail("writing data with beacon opcode not supported: "+ opcode);
                LogHelper.Logger.trace("BCBeaconCommand", "writing data with beacon opcode not supported: %s", opcode);
                return;
            }
        }
        byte[] data;
        if (optionalBulkData != null) {
            data = new byte[optionalBulkData.length + 1];
            data[0] = opcodeByte;
            System.arraycopy(optionalBulkData, 0, data, 1, optionalBulkData.length);
        } else { //Opcode Only
            data = new byte[] { opcodeByte };
        }

        boolean ret = writeCharacteristic(data, BULK_CHARACTERISTIC_UUID);
        if (!ret) {
            fail("Write control data fail");
        }
    }

    //endregion

    //region Public Inner classes and enums
    public enum BCBeaconCommandState
    {
        /**
         * The getValue numbers run 0 to 21 in declaration order; setState logs getDisplayName.
         */
        BC_BEACON_COMMAND_STATE_UNKNOWN("Unknown", 0),
        BC_BEACON_COMMAND_STATE_READY("Ready", 1),
        BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION("Preparing For Connection", 2),
        BC_BEACON_COMMAND_STATE_CONNECTING("Connecting", 3),
        BC_BEACON_COMMAND_STATE_CONNECTED("Connected", 4),
        BC_BEACON_COMMAND_STATE_DISCONNECTING("Disconnected", 5),
        BC_BEACON_COMMAND_STATE_FINISHED("Finished", 6),
        BC_BEACON_COMMAND_STATE_FAILED("Failed", 7),

        BC_BEACON_COMMAND_STATE_LOGIN_READ_WATER("login read water", 8),
        BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK("login write milk", 9),

        BC_BEACON_COMMAND_STATE_WRITE_CONTROL_DATA("write control data", 10),
        BC_BEACON_COMMAND_STATE_WRITE_UUID("write uuid", 11),
        BC_BEACON_COMMAND_STATE_WRITE_VERSION("write version", 12),
        BC_BEACON_COMMAND_STATE_CONFIRM_VERSION("confirm version", 13),

        BC_BEACON_COMMAND_STATE_REFRESH_BEACON("refresh beacon", 14),

        BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA("continue block data", 15),

        BC_BEACON_COMMAND_STATE_ENABLE_INDICATOR("enable indicator", 16),
        BC_BEACON_COMMAND_STATE_LOGIN_READ_STATUS("login read status", 17),
        BC_BEACON_COMMAND_STATE_LOGIN_READ_STATUS_INDICATOR("login read status indicator", 18),
        BC_BEACON_COMMAND_STATE_GET_MILK_FROM_API("get milk from api", 19),

        BC_BEACON_COMMAND_STATE_KEEP_ALIVE("keep alive", 20),

        BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE("write fw", 21);

        private String mDisplayName;
        private int mValue;

        BCBeaconCommandState(String displayName, int value) {
            this.mDisplayName = displayName;
            this.mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * getValue becomes the first byte of each frame. Every value here is at most 32, so the byte
     * cast keeps it unchanged.
     */
    public enum BCBeaconOpcode {
        BC_BEACON_OPCODE_ERASE_BLOCK_0("Erase Block 0", 0),
        BC_BEACON_OPCODE_ERASE_BLOCK_1("Erase Block 1", 1),
        BC_BEACON_OPCODE_ERASE_POINTER("Erase Pointer", 2),

        BC_BEACON_OPCODE_GO_DFU("Go DFU", 3),

        BC_BEACON_OPCODE_POWER_ON("Power On", 4),

        BC_BEACON_OPCODE_RESTART("Restart", 11),

        BC_BEACON_OPCODE_RESET("Reset", 12),

        BC_BEACON_OPCODE_WRITE_VERSION_LINE_1("Write Version Line 1", 13),
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_2("Write Version Line 2", 14),
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_3("Write Version Line 3", 15),

        BC_BEACON_OPCODE_GO_SECURE_MODE("Go Secure Mode", 16),

        BC_BEACON_OPCODE_GO_IBEACON_MODE("Go iBeacon Mode", 17),
        BC_BEACON_OPCODE_GO_IBEACON_PLUS_SECURE_MODE("Go iBeacon+Secure Mode", 18),

        BC_BEACON_OPCODE_REQUEST_DATA("Request Data", 19),
        BC_BEACON_OPCODE_RESPONSE_DATA("Response Data", 20),

        BC_BEACON_OPCODE_SECURE_SETTINGS_INITIALIZATION_VECTOR("Secure Settings Initialization Vector", 21),
        BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA("Secure Settings Bulk Data", 22),
        BC_BEACON_OPCODE_SECURE_SETTINGS_MAC("Secure Settings MAC", 23),

        BC_BEACON_OPCODE_SETTINGS_BULK("Settings Bulk", 24),
        BC_BEACON_OPCODE_SETTINGS_BULK_END("Settings Bulk End", 25),

        BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE("Prepare Future Settings Update", 26),
        BC_BEACON_OPCODE_PREPARE_OTA("Prepare OTA", 27),

        BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS("Get Unencrypted Status", 28),
        BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS("Get encrypted Status", 29),

        BC_BEACON_OPCODE_BIM_ERASE("Erase BIM", 30),
        BC_BEACON_OPCODE_OTA_HEADER_WRITE("OTA header write", 31),

        BC_BEACON_OPCODE_GET_CHALLENGE("Get challenge", 32);

        private String mDisplayName;
        private int mValue;

        BCBeaconOpcode(String displayName, int value) {
            this.mDisplayName = displayName;
            this.mValue = value;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum BCBeaconIndicatorResponse {
        LOGIN_RESULT_UNKNOWN(0),
        LOGIN_RESULT_SUCCESS(1),
        LOGIN_RESULT_FAILED(2),
        LOGIN_RESULT_DISABLED(3),
        SETTINGS_FORMAT_ERROR(4),
        OTA_RETRANS_REQ(0x101),
        PACKET_SIZE_UPDATE(0x102),
        OTA_ALIGN_ERROR(0x103);

        private int mValue;

        BCBeaconIndicatorResponse(int value) {
            this.mValue = value;
        }

        /**
         * Only 1 through 4 are mapped; every other value, 0 included, gives LOGIN_RESULT_UNKNOWN.
         */
        public static BCBeaconIndicatorResponse getType(int result) {
            switch (result) {
                case 1:
                    return LOGIN_RESULT_SUCCESS;

                case 2:
                    return LOGIN_RESULT_FAILED;

                case 3:
                    return LOGIN_RESULT_DISABLED;

                case 4:
                    return SETTINGS_FORMAT_ERROR;

                default:
                    return LOGIN_RESULT_UNKNOWN;
            }
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum BCBeaconLoginResult {
        UNKNOWN(0),
        SUCCESS(1),
        FAILED(2),
        DISABLED(3);

        public int value;

        BCBeaconLoginResult(int value) {
            this.value = value;
        }

        /**
         * Maps 1 through 3; anything else gives UNKNOWN.
         */
        public static BCBeaconLoginResult getType(int result) {
            switch (result) {
                case 1:
                    return SUCCESS;
                case 2:
                    return FAILED;
                case 3:
                    return DISABLED;
            }

            return UNKNOWN;
        }
    }
    //endregion

    //region Private Methods And Inner Classes
    private void writeMilkForWaterData(byte[] waterData) {
        writeMilkForWaterData(waterData, false);
    }

    /**
     * Up to 8 water bytes and up to 16 passcode bytes are copied into 16-byte buffers and passed
     * to SecurityUtils.nativeTransform. The first 8 bytes of the result are written as milk, and a
     * null or shorter result fails the command. For example, 6 water bytes leave positions 6 to 15
     * of the buffer at zero.
     */
    private void writeMilkForPasscodeWaterData(byte[] waterData) {
        byte[] paddedWaterBytes = new byte[16];     // up to 8 bytes of water, zero padded
        byte[] iv = new byte[16];                   // all-zero iv
        byte[] paddedPasscodeBytes = new byte[16];  // passcode zero padded to 16 bytes
        byte[] waterWithPasscode = new byte[8];     // milk with passcode has 8 bytes

        System.arraycopy(waterData, 0, paddedWaterBytes, 0, Math.min(8, waterData.length));
        if (passcode != null)
            System.arraycopy(passcode, 0, paddedPasscodeBytes, 0, Math.min(16, passcode.length));

        LogHelper.Logger.trace("BCBeaconCommand", "waterbytes: %s, iv:%s",
                GsonProvider.getGson().toJson(paddedWaterBytes), GsonProvider.getGson().toJson(iv));
        byte[] milkWithPasscode = SecurityUtils.nativeTransform(paddedWaterBytes, paddedPasscodeBytes, iv);
        LogHelper.Logger.trace("BCBeaconCommand", "milk with passcode: %s",
                GsonProvider.getGson().toJson(milkWithPasscode));

        if (milkWithPasscode == null || milkWithPasscode.length < 8) {
            fail("writeMilkForPasscodeWaterData fail");
        } else {
            System.arraycopy(milkWithPasscode, 0, waterWithPasscode, 0, 8);
            LogHelper.Logger.trace("BCBeaconCommand", "dataToWrite with milk:%s", GsonProvider.getGson().toJson(waterWithPasscode));
            writeMilk(waterWithPasscode);
        }
    }

    private void writeMilkForWaterData(byte[] waterData, boolean ackWrite) {
        byte[] milk = (byte[]) SecurityUtils.nativeConverter(waterData, "".getBytes());
        // Stored before the null check, so milkWriteCallback always sees the latest result;
        // ackWrite is passed on to writeMilk unchanged.
        this.milk = milk;
        if (milk == null) {
            fail("milk is null");
            return;
        }

        writeMilk(milk, ackWrite);
    }

    /**
     * Sends the water and status values, each Base64 encoded with NO_WRAP, as the water and status
     * parameters of a request to beacons/{beaconID}/milk. The answer arrives asynchronously
     * through OperationCallback.
     */
    private void getMilkFromApi(byte[] waterData, byte[] statusData) {
        String path = String.format("beacons/%s/milk", beacon.getBeaconID());
        String water = new String(Base64.encode(waterData, Base64.NO_WRAP));
        String status = new String(Base64.encode(statusData, Base64.NO_WRAP));

        GetObjectsOperation getObjectsOperation = new GetObjectsOperation();
        getObjectsOperation.setPath(path);
        getObjectsOperation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_MILK);

        Map<String, String> params = new HashMap<>();
        params.put("water", water);
        params.put("status", status);
        getObjectsOperation.setParams(params);
        LogHelper.Logger.trace("BCBeaconCommand", "get milk api:%s, path: %s", GsonProvider.getGson().toJson(params), getObjectsOperation.getPath());

        getObjectsOperation.execute(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation bcOperation, Bundle bundle) {
                byte[] milkBytes = bundle.getByteArray("ValteNorSDK_EXTRA_BEACON_MILK_BYTES_ARRAY");
                LogHelper.Logger.trace("BCBeaconCommand", "milk from api:%s, state: %s", GsonProvider.getGson().toJson(milkBytes), getState());
                // The milk is written only if the command is still in GET_MILK_FROM_API, so a
                // reply that arrives after a failure or a state change is ignored and the command
                // is failed instead.
                if (milkBytes != null && getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_GET_MILK_FROM_API) {
                    // The bundle holds Base64 text as bytes, which is decoded with DEFAULT flags
                    // before the write.
                    byte[] milkData = Base64.decode(milkBytes, Base64.DEFAULT);
                    writeMilk(milkData);
                } else {
                    setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
                    fail("fail to get milk from api");
                }
            }

            @Override
            public void onFailure(BCOperation bcOperation, BCError bcError) {
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
                fail("fail to get milk from api(request fail)");
            }

            @Override
            public void onProgress(BCOperation bcOperation, Bundle bundle) {}
        });
    }

    /**
     * Dashes are removed and exactly 32 characters are required, otherwise an empty array is
     * returned. The string is uppercased, and each pair of characters forms one byte, high nibble
     * first. For example, "ff" becomes 0xFF.
     */
    protected byte[] hexToBytes(String uuidStr) {
        uuidStr = uuidStr.replace("-", "");
        if (uuidStr.length() != 32)
            return new byte[0];

        uuidStr = uuidStr.toUpperCase(Locale.US);
        byte[] data = new byte[16]; // 128 bit
        for (int i = 0; i < 16; i++) {
            // For the characters '1' and 'F', the byte is 0x10 | 0x0F = 0x1F.
            data[i] = (byte) (nibble(uuidStr.charAt(i * 2)) << 4);
            data[i] |= nibble(uuidStr.charAt(i * 2 + 1));
        }
        return data;
    }

    /**
     * Any character other than 0-9 or A-F yields 0; lowercase letters work only because hexToBytes
     * uppercases the string first.
     */
    private static byte nibble(char c) {
        byte result = 0;
        if ('0' <= c && c <= '9')
            result = (byte) (c - '0');
        else if ('A' <= c && c <= 'F')
            result = (byte) (c - 'A' + 10);
        return result;
    }

    /**
     * Prepares the data for chunked writing and starts by enabling the indicator.
     */
    protected void startBulkWrite(byte[] bytes, int chunkSize) {
        // Defaults to useBulk true, which enables the indicator before any chunk is written.
        startBulkWrite(bytes, chunkSize, true);
    }

    /**
     * Prepares the data for chunked writing. Either enables the indicator first or
     * writes the first chunk to the bulk characteristic right away.
     */
    protected void startBulkWrite(byte[] bytes, int chunkSize, boolean useBulk) {
        // Resets the chunk state. With useBulk true, only the indicator is enabled here and the
        // chunk writes are left to whatever handles the descriptor result. With false, the first
        // chunk is written right away; for example, 50 bytes with chunkSize 20 leave bulkOffset at
        // 20.
        bulkOffset = 0;
        bulkLength = bytes.length;
        this.chunkSize = chunkSize;
        data = bytes;

        LogHelper.Logger.trace("BCBeaconCommand", "bulk data to write: %s", GsonProvider.getGson().toJson(bytes));

        if (useBulk) {
            enableIndicator(useBulk);
        }
        else {
            writeNextBulkPacket();
        }
    }
    //endregion
}
