/*
 * The command runs as a fixed chain of callbacks. start connects, the connection result triggers
 * login, and writeCallback then handles every later result, sending one queued packet per call
 * until the list runs out. The index next is the only progress state that the callbacks share.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes raw command packets to a beacon once logged in. Each packet goes to the bulk
 * characteristic after the previous write is acknowledged, or answered on the indicator when a
 * response is expected; then the command finishes.
 */
class RawDataCommand extends BCBeaconCommand {
    /**
     * setCommands stores the given list itself rather than a copy, so it has to be set before
     * start.
     */
    private List<ByteBuffer> commands = new ArrayList<>();
    /**
     * When true, the bulk characteristic's own write acknowledgement does not advance the
     * sequence; only a different result sends the next packet.
     */
    private boolean responseExpected;
    /**
     * Index of the next packet to send; it also drives the progress percentage.
     */
    private int next;

    RawDataCommand(BCBeaconInternal beacon, String identifier) {
        super(beacon, identifier);
    }

    void setCommands(List<ByteBuffer> commands) {
        this.commands = commands;
    }

    void setPriority(int priority) {
        this.priority = priority;
    }

    void setResponseExpected(boolean responseExpected) {
        this.responseExpected = responseExpected;
    }

    @Override
    public void start() {
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        connect();
        setCallback(new CommandCallback() {
            @Override
            public void onResult(Object value) {
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
                // Login's result goes to writeCallback, whose first call sends packet zero.
                login(writeCallback);
            }
        });
    }

    private final CommandCallback writeCallback = new CommandCallback() {
        @Override
        public void onResult(Object value) {
            if (responseExpected && value instanceof BluetoothGattCharacteristic
                    && ((BluetoothGattCharacteristic) value).getUuid().equals(BULK_CHARACTERISTIC_UUID)) {
                return;
            }
            if (next < commands.size()) {
                // duplicate() gives a separate position and limit, so the stored buffer's position
                // is left alone; rewind then reads from index zero up to the limit.
                ByteBuffer command = commands.get(next++).duplicate();
                command.rewind();
                byte[] bytes = new byte[command.remaining()];
                command.get(bytes);
                // Progress counts the packets sent so far, including this one. With four packets,
                // the first call reports 100*1/4 = 25 and the fourth reports 100.
                setProgress(100 * next / commands.size(), "writing");
                // A refused write fails the command at once; otherwise the next packet waits for
                // the following callback.
                if (!writeCharacteristic(bytes, BULK_CHARACTERISTIC_UUID)) {
                    fail("write raw data fail.");
                }
            } else {
                // Reached on the callback after the last packet, or right after login when the
                // list is empty.
                finish();
            }
        }
    };
}
