/*
 * Updates a beacon's firmware along an older path: it asks the server for firmware details by
 * model number and version, downloads the image, checks its SHA-1 hash, then connects, logs in and
 * erases flash before streaming. connect starts the server query. Its success handler stores the
 * reported version, hash and feature bitmask, then calls downloadFirmware. writeFirmware later
 * gates everything on the stored hash. The erase steps run as a chain of nested callbacks, each
 * opcode sent only once the previous result arrives, and the chain ends in the parent's firmware
 * streaming.
 */
package com.valtenor.sdk;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import android.os.Bundle;

/**
 * Keeps the parent's streaming and status handling, and replaces the server lookup, the hash
 * field, the flash preparation and the end of the update.
 */
class LegacyFirmwareUpdateCommand extends UnencryptedFirmwareUpdateCommand {

    //----------------------------------------------
    // @name Properties
    //----------------------------------------------
    String fileHash2 = null;

    //----------------------------------------------
    // @name Init
    //----------------------------------------------

    public LegacyFirmwareUpdateCommand(BCBeaconInternal myBeacon, String firmwareVersion) {
        super(myBeacon, firmwareVersion);
    }


    //----------------------------------------------
    // @name Messaging
    //----------------------------------------------

    @Override
    public void connect() {
        // request the firmware status from the server and wait for response.
        setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        // No connection is made yet; the command stays in PREPARING_FOR_CONNECTION while the
        // server is queried, and isTimedOut watches that state.
        startFirmwareDownload();
    }

    @Override
    public boolean isTimedOut() {
        if (getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION) {
            // The limit is 1000 * 60 = 60000 ms, so a state entered 61000 ms ago counts as timed
            // out and one entered 59000 ms ago does not.
            return (System.currentTimeMillis() - this.getStateTime().getTime()) > 1000 * 60;
        } else {
            // Every other state uses the parent's timeout rules.
            return super.isTimedOut();
        }
    }

    @Override
    public void startFirmwareDownload() {
        // The path uses the beacon's model number, not its ID, and sends no status query, unlike
        // the parent's request.
        GetObjectsOperation getFirmwareFromHttpServer = new GetObjectsOperation();

        // setup path by beacon model number and firmware version
        getFirmwareFromHttpServer.setPath(String.format("beaconModels/%s/firmware/%s", beacon.getModelNumber(), firmwareVersion));
        getFirmwareFromHttpServer.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS);

        OperationCallback operationListener = new OperationCallback() {
            @Override
            public void onProgress(BCOperation operation, Bundle operationData) {
                // Do nothing here.
            }

            @Override
            public void onSuccess(BCOperation operation, Bundle operationData) {
                // A response that arrives after the command has ended is not parsed, so it cannot
                // restart the download.
                if (getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED ||
                    getState() ==  BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED) {
                    // command already finished or failed
                    fail("command has finished.");
                    return;
                }

                // this operation is completed, a bundle is returned by operation.
                try {
                    // The server's JSON body is read from the bundle under this key; a missing or
                    // blank body is rejected just below.
                    String result = operationData.getString("ValteNorSDK_JSON_DATA");
                    if (operation.getOperationType() != BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS
                            || StringUtils.isBlank(result)) {
                        throw new Exception("wrong operation type, update abort.");
                    }

                    // The expected shape is
                    // {"firmware":{"version","otaFileHash","featureBitmask"}}; a missing key makes
                    // get(...) return null, and the call on it throws into the catch below.
                    JsonObject firmwareObj = JsonParser.parseString(result).getAsJsonObject().getAsJsonObject("firmware");

                    // parse the firmware info returned by the server.
                    firmwareVersion = firmwareObj.get("version").getAsString();
                    fileHash2 = firmwareObj.get("otaFileHash").getAsString();
                    // The feature bitmask is kept in downloadCount, which the parent's startUpdate
                    // tests for the STATUS_SUPPORTED bit.
                    downloadCount = firmwareObj.get("featureBitmask").getAsInt();

                    downloadFirmware();
                } catch (Exception e) {
                    LogHelper.Logger.trace("BCBeaconFirmwareLegacyUpdateCommand","fail to get firmware status.%s", e);
                    // Status -1 and the exception text are left in lastError for the caller.
                    lastError.setStatusCode(-1);
                    lastError.setMessage("fail to get firmware status." + e.toString());
                }
            }

            @Override
            public void onFailure(BCOperation operation, BCError error) {
                if (getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED ||
                    getState() ==  BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED) {
                    // command already finished or failed
                    return;
                }
                // The server's status code and message are folded into the failure text.
                fail("prepareForDownloadFirmware error " + error.getStatusCode() + ", " + error.getMessage());
            }
        };

        getFirmwareFromHttpServer.execute(operationListener);
    }

    @Override
    public void writeFirmware() {

        final String fileHash2Temp= fileHash2;

        // A null hash, or one that differs from the Base64 SHA-1 of the downloaded bytes in
        // anything but letter case, stops the update before any connection is made.
        if (!(fileHash2Temp != null && fileHash2Temp.equalsIgnoreCase(SecurityUtils.sha1Base64(firmwareBytes)))) {
            fail("ota file hash not match.");
            return;
        }

        // The callback registered next runs when the connection result arrives, moving the command
        // to CONNECTED before login.
        prepareConnection();

        // set callback from write firmware
        setCallback(new CommandCallback() {
            @Override
            public void onResult(Object result) {
                setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
                setProgress(5, "login...");
                LogHelper.Logger.trace("BCBeaconFirmwareLegacyUpdateCommand","start logging in");
                login(new CommandCallback() {
                    @Override
                    public void onResult(Object result) {
                        LogHelper.Logger.trace("BCBeaconFirmwareLegacyUpdateCommand","logged in..");
                        // Flash is erased only after login succeeds.
                        eraseFlash();
                    }
                });
            }
        });
    }

    /**
     * Sends POWER_ON, ERASE_BLOCK_0, ERASE_BLOCK_1 and ERASE_POINTER in that order; each step's
     * callback sends the next opcode and replaces itself, so the steps never overlap.
     */
    protected void eraseFlash() {
        sendOpcode(BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_POWER_ON, null);
        setCallback(new CommandCallback() {
            @Override
            public void onResult(Object result) {
                LogHelper.Logger.trace("BCBeaconFirmwareLegacyUpdateCommand","opcode power on done.");
                sendOpcode(BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_ERASE_BLOCK_0, null);
                setCallback(new CommandCallback() {
                    @Override
                    public void onResult(Object result) {
                        LogHelper.Logger.trace("BCBeaconFirmwareLegacyUpdateCommand","opcode erase block 0 done.");
                        sendOpcode(BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_ERASE_BLOCK_1, null);
                        setCallback(new CommandCallback() {
                            @Override
                            public void onResult(Object result) {
                                LogHelper.Logger.trace("BCBeaconFirmwareLegacyUpdateCommand","opcode erase block 1 done.");
                                sendOpcode(BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_ERASE_POINTER, null);
                                setCallback(new CommandCallback() {
                                    @Override
                                    public void onResult(Object result) {
                                        // erase pointer
                                        LogHelper.Logger.trace("BCBeaconFirmwareLegacyUpdateCommand","opcode erase pointer done.");
                                        // After the pointer erase, finishUpdate starts streaming.
                                        finishUpdate();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }


    @Override
    public void downloadFirmware() {
        // The status argument is null here, where the parent passes statusData.
        beacon.downloadOTAVersion(firmwareVersion, null, operationListener);
    }

    @Override
    public void finishUpdate() {
        // Skips the parent's PREPARE_OTA and future-settings writes and goes straight to streaming
        // the firmware.
        writeFirmwareStreamData();
    }


    //----------------------------------------------
    // @name Overrides
    //----------------------------------------------

    @Override
    public boolean requiresIndicator() {
        // Returns false, where the parent returns true.
        return false;
    }
}
