/*
 * Runs an over-the-air firmware update on a beacon whose image is sent without encryption.
 * startFirmwareDownload asks the server for firmware details by beacon ID, version and status. Its
 * success handler stores the version, the file hash and the feature bitmask, then calls
 * downloadFirmware. writeFirmware checks the image hash and moves on to downloadSettings.
 * finishUpdate writes PREPARE_OTA and, when settings packets exist, the future settings.
 * onSettingsWritten or an empty settings list then starts writeFirmwareStreamData, whose timer
 * pushes chunks every 20 ms, and a bulk-characteristic result ends in startUpdate. One
 * statusPollTimer field is shared by the streaming loop and status polling, so each of them
 * cancels any timer already running.
 */
package com.valtenor.sdk;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fills in the download, hash check, OTA preparation and stream steps of the firmware update flow.
 */
class UnencryptedFirmwareUpdateCommand extends BCBeaconFirmwareUpdateCommand {

    //----------------------------------------------
    // @name Properties
    //----------------------------------------------
    protected String fileHash = null;

    //----------------------------------------------
    // @name Init
    //----------------------------------------------

    public UnencryptedFirmwareUpdateCommand(BCBeaconInternal myBeacon, String firmwareVersion) {
        super(myBeacon, firmwareVersion);
    }


    //----------------------------------------------
    // @name Messaging
    //----------------------------------------------

    @Override
    public void startUpdate() {

        super.startUpdate();

        // Stops a timer still held in the shared field, so the status poll started below never
        // runs alongside an earlier timer.
        if (statusPollTimer != null) {
            statusPollTimer.cancel();
            statusPollTimer = null;
        }

        // downloadCount holds the server's featureBitmask; when the STATUS_SUPPORTED bit is set,
        // the beacon's status is polled, and a bitmask of 0 goes straight to confirmLegacy.
        if (0 != (this.downloadCount & BCBeaconUpdates.BCFeatureFlags.STATUS_SUPPORTED.getValue())) {
            LogHelper.Logger.trace("BCBeaconFirmwareUnencryptedUpdateCommand","waiting for status");
            setProgress(95, "Waiting for Status.");

            // Polling needs the cached beacon entry; without one the update is confirmed the
            // legacy way.
            BCBeaconUpdates ota = ServiceRegistry.getInstance().getApiClient().getCachedBeacon(beacon);
            if (ota != null) {
                ota.remoteAdDataForAdDataTypeKey("BC_AD_DATA_ENCRYPTED_STATUS_KEY");
                startStatusPolling();
            } else {
                this.confirmLegacy();
            }
        } else {
            this.confirmLegacy();
        }
    }

    @Override
    public void startFirmwareDownload() {
        // Uri.encode escapes statusData, so reserved characters in the status cannot break the
        // query string.
        GetObjectsOperation getFirmwareFromHttpServer = new GetObjectsOperation();

        // setup path, such as "beacons/4e291dae51ffe5690fdc4d7c512e59fc/firmware/2.0.3?status=cc"
        getFirmwareFromHttpServer.setPath(String.format("beacons/%s/firmware/%s?status=%s", beacon.getBeaconID(), firmwareVersion, Uri.encode(statusData)));
        getFirmwareFromHttpServer.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS);

        OperationCallback operationListener = new OperationCallback() {
            @Override
            public void onProgress(BCOperation operation, Bundle operationData) {
                // Do nothing here.
            }

            @Override
            public void onSuccess(BCOperation operation, Bundle operationData) {
                // A late response after the command ended only records an error and leaves the
                // state alone.
                if (getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED ||
                        getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED) {
                    // command already finished or failed.
                    lastError.setStatusCode(-1);
                    lastError.setMessage("command has finished.");
                    return;
                }

                // this operation is completed, a bundle is returned by operation.
                try {
                    String result = operationData.getString("ValteNorSDK_JSON_DATA");
                    if (operation.getOperationType() != BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS
                            || StringUtils.isBlank(result)) {
                        throw new Exception("wrong operation type, update abort.");
                    }

                    // The expected body is
                    // {"firmware":{"version","otaFileHash","featureBitmask"}}; a missing object or
                    // key throws and lands in the catch, which fails the command.
                    JsonObject firmwareObj = JsonParser.parseString(result).getAsJsonObject().getAsJsonObject("firmware");

                    // parse the firmware info returned by the server.
                    firmwareVersion = firmwareObj.get("version").getAsString();
                    // The hash is kept for writeFirmware, which compares it with the downloaded
                    // bytes.
                    fileHash = firmwareObj.get("otaFileHash").getAsString();
                    downloadCount = firmwareObj.get("featureBitmask").getAsInt();

                    downloadFirmware();
                } catch (Exception e) {
                    LogHelper.Logger.trace("BCBeaconFirmwareUnencryptedUpdateCommand", "fail to get firmware status. %s", e.toString());
                    lastError.setStatusCode(-1);
                    lastError.setMessage("fail to get firmware status." + e.toString());
                    // Any parse error or a wrong operation type ends the command as failed.
                    fail("fail to get firmware status.");
                }
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
                // Failures after the command has ended are ignored, so a finished update is not
                // reported as failed.
                if (getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED ||
                        getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED) {
                    // command already finished or failed
                    return;
                }
                LogHelper.Logger.error("BCBeaconFirmwareUnencryptedUpdateCommand", "prepareForDownloadFirmware error %d, %s", error.getStatusCode(), error.getMessage());
                lastError.setStatusCode(-1);
                lastError.setMessage("Fail to download firmware status.");
                fail("Fail to download firmware status.");
            }
        };

        getFirmwareFromHttpServer.execute(operationListener);
    }

    @Override
    public void writeFirmware() {
        String fileHashTemp = fileHash;

        // The comparison ignores case and uses the Base64 SHA-1 of firmwareBytes; a null or
        // different hash stops here with status -1 and downloads no settings.
        if (fileHash == null ||
                !fileHashTemp.equalsIgnoreCase(SecurityUtils.sha1Base64(firmwareBytes))) {
            lastError.setStatusCode(-1);
            return;
        }

        // Settings come next; their completion reaches onSettingsWritten, which starts streaming.
        downloadSettings();
    }

    public void downloadFirmware() {
        beacon.downloadOTAVersion(firmwareVersion, statusData, operationListener);
    }

    @Override
    public void finishUpdate() {
        // The image, the MAC bytes, the settings packets and the settings key must all be present
        // before the beacon is told to prepare for OTA.
        if (firmwareBytes == null || macBytes == null || bulkPackets == null || settingsKey == null) {
            fail("OTA requires Future Settings and OTA Data");
            return;
        }

        // prepare OTA
        byte[] value1 = new byte[1];
        // The opcode goes as a single byte to the bulk characteristic.
        value1[0] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_OTA.getValue();
        writeCharacteristic(value1, BULK_CHARACTERISTIC_UUID);
        LogHelper.Logger.trace("BCBeaconFirmwareUnencryptedUpdateCommand", "write prepare OTA");

        // Set callback after we write the Prepare OTA command. At this point
        // we'll continue to write settings if necessary.
        setCallback(new CommandCallback() {
            @Override
            public void onResult(Object result) {
                // An empty packet array means there are no settings to write, so streaming starts
                // at once.
                if (bulkPackets.length == 0) {
                    // move to firmware writing
                    writeFirmwareStreamData();
                } else {

                    // prepare Future Settings Update
                    setProgress(55, "Prepare Future settings");
                    LogHelper.Logger.trace("BCBeaconFirmwareUnencryptedUpdateCommand", "Prepare Future settings");
                    final byte[] value = new byte[2];
                    value[0] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE.getValue();
                    // The second byte of the prepare-settings command is written as 0.
                    value[1] = 0;
                    writeCharacteristic(value, BULK_CHARACTERISTIC_UUID);

                    setCallback(new CommandCallback() {
                        @Override
                        public void onResult(Object result) {

                            // write settings sequences
                            setProgress(57, "writing settings");
                            LogHelper.Logger.trace("BCBeaconFirmwareUnencryptedUpdateCommand", "write settings sequences");
                            // Once the beacon acknowledges the prepare command, the settings
                            // packets are written.
                            writeBulkData();
                        }
                    });
                }
            }
        });
    }

    public void writeFirmwareStreamData() {

        LogHelper.Logger.trace("BCBeaconFirmwareUnencryptedUpdateCommand", "start to writeFirmwareStreamData");

        setProgress(70, "writing firmware");
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE);
        // The firmware bytes are loaded into the stream, which the timer loop reads through
        // bulkOffset and bulkLength.
        this.prepareStreamData(firmwareBytes);
        if (statusPollTimer != null) {
            statusPollTimer.cancel();
        }
        // The indicator is enabled before streaming, so retransmit and alignment notifications can
        // arrive during the write.
        this.enableIndicator(true);
        statusPollTimer = new Timer("write firmware");
        // Runs at once and then every 20 ms; each tick either writes one chunk or ends the stream.
        statusPollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The end test comes before the division, so a zero-length stream finishes at once
                // and never divides by zero.
                if (bulkOffset >= bulkLength) {
                    LogHelper.Logger.trace("BCBeaconFirmwareUnencryptedUpdateCommand","stream data finished1.");
                    statusPollTimer.cancel();
                    statusPollTimer = null;
                    onStreamFinished();
                }
                else {
                    // Integer percentage of bytes sent, e.g. bulkOffset 512 of bulkLength 2048
                    // gives 512 * 100 / 2048 = 25.
                    int percentage = bulkOffset * 100 / bulkLength;
                    updateProgress(percentage, null);
                    writeNextChunk();
                }
            }
        }, 0, 20);


        setCallback(new CommandCallback() {
            @Override
            public void onResult(Object result) {

                // Descriptor results are not acted on; only characteristic results drive the flow.
                if (result instanceof BluetoothGattDescriptor) {}
                else {
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)result;

                    if (characteristic.getUuid().compareTo(STREAM_CHARACTERISTIC_UUID) == 0) {
                        // nothing to do for this characteristic
                    } else if (characteristic.getUuid().compareTo(INDICATOR_CHARACTERISTIC_UUID) == 0) {
                        // indicator response
                        final byte[] rspIndicator = characteristic.getValue();
                        LogHelper.Logger.trace("BCBeaconFirmwareUnencryptedUpdateCommand", "rspIndicator :%s", GsonProvider.getGson().toJson(rspIndicator));

                        if (rspIndicator.length >= 2) {
                            // The first two bytes form a big-endian code, e.g. bytes 0x01, 0x02
                            // give (1 << 8) + 2 = 258.
                            int notifyCode = ((int)rspIndicator[0] << 8) + (int)rspIndicator[1];

                            if (notifyCode == BCBeaconIndicatorResponse.OTA_RETRANS_REQ.getValue() &&
                                    rspIndicator.length >= 4) {
                                // A retransmit request carries a two-byte index in bytes 2 and 3;
                                // it is logged with index * 16 next to the current offset, and the
                                // stream does not rewind.
                                int byteIndex = ((int)rspIndicator[2] << 8) + (int)rspIndicator[3];
                                LogHelper.Logger.trace("BCBeaconFirmwareUnencryptedUpdateCommand", "byteIndex %d, dataIndex %d, dataWorkout %d", byteIndex, bulkOffset, byteIndex * 16 );
                            } else if (notifyCode == BCBeaconIndicatorResponse.OTA_ALIGN_ERROR.getValue()) {
                                LogHelper.Logger.trace("BCBeaconFirmwareUnencryptedUpdateCommand","OTA Alignment Error.notifyCode %d", notifyCode);
                                // An alignment error ends the update.
                                fail("OTA Alignment Error.");
                            }
                        }
                    } else if (characteristic.getUuid().compareTo(BULK_CHARACTERISTIC_UUID) == 0) {
                        // dfu data written, continue with the update
                        LogHelper.Logger.trace("BCBeaconFirmwareUnencryptedUpdateCommand","write dfu data done.");
                        // A write result on the bulk characteristic leads into startUpdate, which
                        // checks the STATUS_SUPPORTED bit and either polls for status or confirms
                        // the legacy way.
                        startUpdate();
                    }
                }
            }
        });
    }


    //----------------------------------------------
    // @name Overrides
    //----------------------------------------------

    /**
     * The future settings are on the beacon; the firmware follows.
     */
    @Override
    public void onSettingsWritten() {
        // Streaming always starts after the settings, so the firmware is written last.
        writeFirmwareStreamData();
    }

    @Override
    public boolean requiresIndicator() {
        // Returns true, where the legacy subclass returns false.
        return true;
    }
}
