/*
 * Pushes encrypted settings to a beacon. After connecting and logging in, it writes a status
 * opcode, reads the beacon's status from the indicator characteristic and sends that status in an
 * API request. It then writes the returned IV, data packets and MAC back, and confirms the final
 * status. Bluetooth results and the API reply arrive independently, so they meet through fields:
 * apiError tells whether the API has answered, and iv, bulkData and macData hold the parts split
 * from the reply. The status read and the settings step each wait until both a BULK write result
 * and an indicator value have arrived.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

/**
 * The <code>SettingsUpdateCommand</code> class implements the
 * command updating the beaconSettings data to a beacon.
 */
class SettingsUpdateCommand extends LegacySettingsUpdateCommand {
    /**
     * One-byte payload holding the encrypted-status opcode. It is written to the BULK
     * characteristic after login, after the status is read, and on every polling round while the
     * API reply is pending.
     */
    private static byte[] keepAliveOpcode = new byte[]{(byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};

    private GetObjectsOperation apiRequest = new GetObjectsOperation();
    /**
     * The status code starts at Integer.MAX_VALUE as a not-yet-answered marker. A good reply sets
     * 0, a wrong-length reply sets -1, and a failed request replaces the object with the request's
     * error; writeSettingsCallback branches on these values.
     */
    private BCError apiError = new BCError(Integer.MAX_VALUE, "init");

    /**
     * Filled by a successful fetchSettingsWithStatus reply and read by writeBulkSettings, which
     * writeSettingsCallback calls only once apiOk is set.
     */
    private byte[] iv;
    private byte[] bulkData;
    private byte[] macData;

    public SettingsUpdateCommand(BCBeaconInternal beaconInternal, String identifier) {
        super(beaconInternal, identifier);


        priority = 5;
    }

    @Override
    public void start() {
        // Overrides the parent's start, so this command connects directly instead of first
        // fetching the latest version.
        setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        setProgress(1, "connecting");

        connect();
        LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "start connecting");


        setCallback(connectCallback2);
    }

    BCBeaconCommand.CommandCallback writeSettingsCallback = new BCBeaconCommand.CommandCallback() {
        // These flags live in the callback object and persist across its calls. apiOk is never
        // cleared once set, while the two arrival flags are cleared after each polling round.
        boolean apiOk = false;
        boolean isControlCalled = false;
        boolean isIndicatorCalled = false;
        @Override
        public void onResult(Object c) {
            BluetoothGattCharacteristic btChar = (BluetoothGattCharacteristic) c;

            // Every result must arrive in the keep-alive state set by readStatusCallback;
            // otherwise the pending API request is cancelled and the command fails.
            if (getState() != BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE) {
                apiRequest.cancel();
                fail("incorrect state");
                setProgress(0, "fail: incorrect state.");
                LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "command state is %s", getState());
                return;
            }

            // The API outcome is judged when an indicator value arrives. Status 0 sets apiOk,
            // Integer.MAX_VALUE means still pending and leaves apiOk false, and any other code
            // fails the command at once.
            if (btChar.getUuid().compareTo(BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID) == 0) {
                isIndicatorCalled = true;
                if (apiError.getStatusCode() == 0) {
                    LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "api returned with no error, go on writing settings sequence.");
                    apiOk = true;
                } else if (apiError.getStatusCode() != Integer.MAX_VALUE) {
                    LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "error: api returned with error code :%d, %s",
                            apiError.getStatusCode(),
                            apiError.getMessage());
                    setProgress(0, "fail: api returned with error code.");
                    fail("api returned with error code :" + apiError.getStatusCode() + " " + apiError.getMessage());
                    return;
                }
            } else if(btChar.getUuid().compareTo(BCBeaconCommand.BULK_CHARACTERISTIC_UUID) == 0) {
                LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "date write on control.");
                isControlCalled = true;
            }

            LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "isControlCalled && isIndicatorCalled:%s, %s ",isControlCalled
                    ,isIndicatorCalled);

            //BLE  callback and api call finish are not synchronized here.
            if (isControlCalled && isIndicatorCalled) {

                // Once both halves of a round have arrived, a ready reply starts the bulk write;
                // otherwise the opcode is written again to start another round. For example, if
                // the reply lands after the first indicator, the second round sees status 0 and
                // proceeds.
                if (apiOk) {
                    LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "writing settings.");
                    setProgress(70, "writing settings");

                    writeBulkSettings();
                } else {
                    boolean isWrittenOk = writeCharacteristic(keepAliveOpcode,
                            BCBeaconCommand.BULK_CHARACTERISTIC_UUID);

                    if (!isWrittenOk) {
                        LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "KAL write status op fail.");
                        fail("write status op fail.");
                        return;
                    }

                    // Cleared so the next round again waits for both a BULK result and an
                    // indicator value.
                    isControlCalled =false;
                    isIndicatorCalled =false;

                    LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "callbackKeepAlive - write status op to drive data out 2. %s", btChar.getUuid());
                }
            }
        }
    };

    /**
     * Writes the settings in three stages, each registering the handler for the next result. The
     * IV key goes first, then the packets from bulkData, then the MAC, whose indicator reply must
     * be 16 bytes long.
     */
    protected void writeBulkSettings() {
        LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "indicator notify disabled.");

        // write first
        writeSettingsKey(iv);

        setCallback(new CommandCallback() {
            @Override
            public void onResult(Object c) {
                BluetoothGattCharacteristic btChar = (BluetoothGattCharacteristic) c;
                // The packet size of 18 matches the opcode byte, index byte and 16 data bytes laid
                // out by buildBulkPackets.
                startBulkWrite(bulkData, 18);

                setCallback(new CommandCallback() {
                    @Override
                    public void onResult(Object c) {
                        // A descriptor result also advances to the next packet. BULK results keep
                        // sending packets until the inherited bulkOffset reaches bulkLength, and
                        // then the MAC is written.
                        if (c instanceof BluetoothGattDescriptor) {
                            writeNextBulkPacket();
                        } else {
                            BluetoothGattCharacteristic c2 = (BluetoothGattCharacteristic) c;
                            if (c2.getUuid().compareTo(BCBeaconCommand.BULK_CHARACTERISTIC_UUID) == 0) {
                                // write bulk data
                                if (bulkOffset < bulkLength) {
                                    LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "write bulk next ...");
                                    writeNextBulkPacket();
                                } else {
                                    LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "write bulk data all done ...");

                                    writeMac(macData);

                                    setCallback(new CommandCallback() {
                                        @Override
                                        public void onResult(Object c) {
                                            BluetoothGattCharacteristic btChar = (BluetoothGattCharacteristic)c;
                                            LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "writing mac back, uuid %s", btChar.getUuid());

                                            if (btChar.getUuid().compareTo(BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID) == 0) {
                                                byte[] indBytes = btChar.getValue();

                                                LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "final result: %s", GsonProvider.getGson().toJson(indBytes));

                                                // Only a 16-byte indicator value is treated as the
                                                // final status; any other length fails the command,
                                                // and results from other characteristics are
                                                // ignored.
                                                if (indBytes.length == 16) {
                                                    beacon.needsToRediscoverPeripheral();
                                                    disconnect();
                                                    confirmUpdate(indBytes);
                                                } else {
                                                    fail("Notify data not 16 bytes.");
                                                }
                                            }
                                        }
                                    });
                                }
                            } else {
                                LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "char found: %s",c.getClass().getSimpleName());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the final status through beacon, with the reply going to the inherited beaconCallback,
     * whose handlers finish or fail the command.
     */
    private void confirmUpdate(byte[] statusData) {
        setProgress(90, "Confirming");
        beacon.confirmBeaconUpdateWithStatusData(statusData, beaconCallback);
    }

    BCBeaconCommand.CommandCallback readStatusCallback = new BCBeaconCommand.CommandCallback() {
        // The status can arrive before or after the BULK write result; the flags persist, so the
        // next step starts only once both have been seen.
        boolean isControlCalled = false;
        boolean isStatusRead = false;

        byte[] statusData = null;

        @Override
        public void onResult(Object c) {
            BluetoothGattCharacteristic btChar = (BluetoothGattCharacteristic)c;

            if (btChar.getUuid().compareTo(BCBeaconCommand.BULK_CHARACTERISTIC_UUID) == 0) {
                LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "callbackReadStatus - uuid control called back, waiting for indicator.");
                isControlCalled = true;
            } else if (btChar.getUuid().compareTo(BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID) == 0) {
                // Entering keep-alive is what lets writeSettingsCallback accept results. The value
                // is cloned so later changes to the characteristic's array do not alter the copy
                // sent to the API.
                setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE);
                statusData = btChar.getValue().clone();
                LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "read status: %s", GsonProvider.getGson().toJson(statusData));
                isStatusRead = true;
            }

            if (isControlCalled && isStatusRead) {
                LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "read status data.");
                setProgress(40, "getting settings...");

                LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "callbackReadStatus - write status op to drive data out.");
                fetchSettingsWithStatus(statusData);
                setCallback(writeSettingsCallback);

                // here BULK_CHARACTERISTIC_UUID not indicatorUuid
                boolean isWrittenOk = writeCharacteristic(keepAliveOpcode,
                        BULK_CHARACTERISTIC_UUID);
                if (!isWrittenOk) {
                    LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "keep alive write status op fail.");
                    fail("write status op fail.");
                }
            }
        }
    };


    BCBeaconCommand.CommandCallback loginCallback = new BCBeaconCommand.CommandCallback() {
        @Override
        public void onResult(Object c) {
            LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "logged in, start to write status op bytes.");

            boolean isWrittenOk = writeCharacteristic(keepAliveOpcode, BULK_CHARACTERISTIC_UUID);
            if (!isWrittenOk) {
                LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "write status op fail.");
                fail("write status op fail.");
            } else {
                setCallback(readStatusCallback);
                setProgress(30, "reading status.");
                LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "start reading connecting");
            }
        }
    };

    CommandCallback connectCallback2 = new CommandCallback() {
        @Override
        public void onResult(Object c) {
            setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            setProgress(5, "login...");
            LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "start logging in");

            // Replaces the parent's connectCallback, sending login results to loginCallback
            // instead of the control write.
            login(loginCallback);
        }
    };

    protected void fetchSettingsWithStatus(byte[] statusData) {
        // Base64.DEFAULT output can contain '+', '/', '=' and line breaks, which Uri.encode
        // percent-escapes before the string is placed in the query.
        String b64String = Base64.encodeToString(statusData, Base64.DEFAULT);

        String apiPath = String.format("beacons/%s/versions/latest/settings?status=%s", beacon.getBeaconID(), Uri.encode(b64String));

        LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "api path:%s", apiPath);

        apiRequest.setPath(apiPath);
        apiRequest.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS);

        apiRequest.execute(new OperationCallback() {
            @Override
            public void onSuccess(BCOperation bcOperation, Bundle resultData) {
                byte[] settingsData = resultData.getByteArray("ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY");

                // The reply must exceed 32 bytes: the first 16 are the IV, the last 16 the MAC,
                // and the bytes between are packed into packets. For an 80-byte reply, the IV is
                // bytes 0–15, the data is bytes 16–63 (three packets) and the MAC is bytes 64–79;
                // a 32-byte reply gets status -1.
                if (settingsData != null && settingsData.length > 32) {
                    // handle iv and bulk data

                    storeIv(settingsData, 0, 16);
                    buildBulkPackets(settingsData, 16, settingsData.length - 32);
                    storeMac(settingsData, settingsData.length - 16, 16);

                    LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", String.format("settings: %s, iv: %s, bulk: %s, mac: %s",
                            HexUtils.toSpacedHexString(settingsData),
                            HexUtils.toSpacedHexString(iv),
                            HexUtils.toSpacedHexString(bulkData),
                            HexUtils.toSpacedHexString(macData)));

                    apiError.setStatusCode(0);
                    apiError.setMessage("settings data:" + new String(settingsData));
                } else {
                    LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "settings data is wrong length: %s",
                            settingsData != null ? new String(settingsData) : null);
                    apiError.setStatusCode(-1);
                    apiError.setMessage("settings data is wrong length.");
                }
            }

            @Override
            public void onProgress(BCOperation operation, Bundle progressData) {
                // no need for progress data
            }

            @Override
            public void onFailure(BCOperation bcOperation, BCError error) {
                // The request's own error replaces apiError, so its status code is what
                // writeSettingsCallback checks on the next indicator.
                apiError = error;
                LogHelper.Logger.trace("BCBeaconSettingsUpdateCommand", "status api error: %s %d", error.getMessage(), error.getStatusCode());
            }
        });
    }

    // Splits the encrypted settings into packets of an opcode, an index and up to 16 data bytes
    private void buildBulkPackets(byte[] source, int offset, int len) {
        // The packet count is len divided by 16, rounded up. For example, len 40 gives 2 full
        // packets plus one for the 8 bytes left over, so bulkData is 3 × 18 = 54 bytes and the
        // last packet ends in 8 zero bytes.
        int numPackets = len / 16;

        if (len % 16 != 0) {
            numPackets++;
        }

        bulkData = new byte[numPackets * 18];

        for (int i = 0; i < numPackets; i++) {
            int readIndex = i * 16;
            int writeIndex = i * 18;

            int sizeToCopy = Math.min(16, len - readIndex);

            bulkData[writeIndex] = (byte)BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA.getValue();
            // The index is cast to a byte, so only its low 8 bits are sent: packet 130 is written
            // as -126.
            bulkData[writeIndex + 1] = (byte)i;

            System.arraycopy(source, readIndex + offset, bulkData, writeIndex + 2, sizeToCopy);
        }
    }

    private void storeMac(byte[] source, int offset, int len) {
        // Copies into a new array, so the stored MAC does not share storage with the reply buffer;
        // storeIv does the same for the IV.
        macData = new byte[len];

        System.arraycopy(source, offset, macData, 0, len);
    }

    private void storeIv(byte[] source, int offset, int len) {
        iv = new byte[len];

        System.arraycopy(source, offset, iv, 0, len);
    }
}
