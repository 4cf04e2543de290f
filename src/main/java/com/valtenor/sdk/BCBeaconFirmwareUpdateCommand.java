/*
 * Drives a firmware update for one beacon over Bluetooth GATT as a chain of command callbacks,
 * each registered with setCallback by the step before it. After connecting and logging in, it
 * writes the encrypted-status opcode to the bulk characteristic, keeps the indicator reply as
 * Base64 statusData, and then has the subclass start the firmware download. Meanwhile it keeps
 * rewriting the opcode until a server result lands in lastError. Server replies come through
 * operationListener and beacon API replies through beaconCallback, and both either fill lastError
 * or advance the flow. Subclasses supply the download, firmware-write and finishing steps, and can
 * use the settings-write, status-polling and confirm helpers.
 */
package com.valtenor.sdk;

import com.google.gson.JsonParser;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A Base class for different types of firmware update commands.
 */
abstract class BCBeaconFirmwareUpdateCommand extends BCBeaconCommand
{
    private static final String TAG = "BCBeaconFirmwareUpdateCommand";

    /**
     * Cancelled together with operationQueue whenever the command fails, including from
     * keepAliveCallback.
     */
    protected FirmwareHexOperation writeQueue = new FirmwareHexOperation();
    protected GetObjectsOperation operationQueue = new GetObjectsOperation();
    /**
     * Set together with firmwareBytes from the download operation's bundle, just before
     * writeFirmware runs.
     */
    protected int firmwareHeaderLength;
    protected byte firmwareBytes[];
    /**
     * First 16 bytes of the decoded future settings, set by parseSettings.
     */
    protected byte settingsKey[];
    /**
     * Last 16 bytes of the decoded future settings, written after all bulk packets.
     */
    protected byte macBytes[];
    /**
     * Shared result slot with three cases. Integer.MAX_VALUE means no server result yet, 0 means
     * the future settings were parsed, and any other code is an error; keepAliveCallback branches
     * on exactly these cases.
     */
    protected BCError lastError = new BCError(Integer.MAX_VALUE, "init");
    protected String firmwareVersion = "latest";
    /**
     * Middle section of the future settings, split by buildBulkPackets into packets of 18 bytes
     * each.
     */
    protected byte bulkPackets[];
    /**
     * Base64 of the status bytes the beacon sent on the indicator; downloadSettings sends it with
     * the settings request.
     */
    protected String statusData;
    protected int downloadCount;
    /**
     * Counts ticks of statusPollTimer; startStatusPolling resets it and checkStatus checks it.
     */
    protected int pollCount;
    /**
     * One-byte payload written to the bulk characteristic to make the beacon answer with its
     * encrypted status. It is static, so every instance shares it.
     */
    protected static byte readStatusOpcode[] = {(byte) BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};
    /**
     * Non-null only once polling has started; fail cancels it and sets it back to null.
     */
    protected Timer statusPollTimer;

    public abstract void startFirmwareDownload();

    public abstract void writeFirmware();

    public abstract boolean requiresIndicator();

    public abstract void finishUpdate();

    public abstract void onSettingsWritten();

    /**
     * Receives results of server operations. Success branches on the operation type, while failure
     * first copies the error into lastError and then fails the command.
     */
    protected OperationCallback operationListener =
        new OperationCallback()
        {
            @Override
            public void onSuccess(BCOperation operation, Bundle bundle)
            {
                // A late reply after finish or failure only marks lastError with -1 and returns,
                // so it cannot restart the flow.
                if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED || getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED)
                {
                    LogHelper.Logger.trace(TAG, "onDidGetFirmware called back when command has finished.");
                    lastError.setStatusCode(-1);
                    lastError.setMessage("command has finished.");
                    return;
                }

                else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE
                        || operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE)
                {
                    int headerLen = bundle.getInt("ValteNorSDK_EXTRA_FIRMWARE_HEADER_LEN");
                    byte fwBytes[] = bundle.getByteArray("ValteNorSDK_EXTRA_FIRMWARE_HEX_BYTES_ARRAY");
                    firmwareHeaderLength = headerLen;
                    firmwareBytes = fwBytes;

                    LogHelper.Logger.trace(TAG, "%d bytes have been downloaded. header length %d", fwBytes.length, headerLen);

                    updateProgress(50, "firmware downloading done");

                    // Hands the stored bytes on to the subclass's writeFirmware step.
                    writeFirmware();
                }
                else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM)
                {
                    // The confirm response is only logged. The refresh reply that follows reaches
                    // onDidRefreshBeacon, which finishes the command.
                    Object response = bundle.get("ValteNorSDK_JSON_DATA");
                    LogHelper.Logger.trace(TAG, "firmware confirm: %s", response);

                    // update beacon version
                    beacon.refreshBeacon(beaconCallback);
                }
                else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS)
                {
                    try
                    {
                        String response = bundle.getString("ValteNorSDK_JSON_DATA");
                        // Expects a JSON object whose "settings" member is a string; non-JSON text
                        // or a missing member throws and lands in the catch below.
                        String settings = JsonParser.parseString(response).getAsJsonObject().get("settings").getAsString();
                        // parseSettings leaves 0 or -1 in lastError, and keepAliveCallback reads
                        // it on its next indicator notification.
                        parseSettings(settings);
                    }
                    catch (Exception e)
                    {
                        LogHelper.Logger.trace(TAG, "fail to get future settings. %s", e);

                        // A code of -1 rather than Integer.MAX_VALUE makes keepAliveCallback fail
                        // on its next indicator event instead of polling on.
                        lastError.setStatusCode(-1);
                        lastError.setMessage("fail to get future settings."+e.toString());
                        return;
                    }
                }
            }

            @Override
            public void onFailure(BCOperation operation, BCError error)
            {
                // Recorded before failing, so lastError carries the server's own code and message.
                lastError.setStatusCode(error.getStatusCode());
                lastError.setMessage(error.getMessage());

                if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM)
                {
                    LogHelper.Logger.trace(TAG, "firmware confirm api fails: %s %d",error.getMessage(), error.getStatusCode());

                    fail("firmware confirm api fails."+error.getMessage());
                }
                else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_HEX_VERSION_FIRMWARE
                        || operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_VERSION_FIRMWARE)
                {
                    LogHelper.Logger.trace(TAG, "hex fw api error: %s %d",error.getMessage(), error.getStatusCode());
                }
                else if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_FUTURE_SETTINGS)
                {
                    LogHelper.Logger.trace(TAG, "get future settings error: %s %d",error.getMessage(), error.getStatusCode());
                }

                // Reached for every failed operation type, after the type-specific log line above.
                fail("error "+error.getMessage());
            }

            @Override
            public void onProgress(BCOperation operation, Bundle state)
            {
            }
        };


    /**
     * Handles beacon API replies during the confirm phase. A confirmed version, or a successful
     * confirm operation, leads to refreshBeacon, and the refresh reply finishes the command.
     */
    protected BCBeaconCallback beaconCallback =
        new BCBeaconCallback()
        {
            @Override
            public void onDidRefreshBeacon()
            {
                // The only call to finish in this class, so a successful update ends here.
                finish();

                LogHelper.Logger.trace(TAG, "refresh beacon done");
            }

            @Override
            public void onDidConfirmBeaconVersion()
            {
                beacon.refreshBeacon(beaconCallback);

                LogHelper.Logger.trace(TAG, "update comfirmed");
            }

            @Override
            public void onDidUpdateBeacon()
            {
            }

            @Override
            public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion)
            {
            }

            @Override
            public void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersion)
            {
            }

            @Override
            public void onDidGetLatestBeacon(BCBeacon beacon)
            {
                // Legacy confirm: sends firmwareVersion to the beacons/<id> path as a
                // FIRMWARE_CONFIRM operation, and operationListener refreshes the beacon when it
                // succeeds.
                String api = "beacons/" + beacon.getBeaconID();
                String fwVersionToConfirm = firmwareVersion;
                Map<String, Object> objs = new HashMap<>();

                objs.put("firmwareVersion", fwVersionToConfirm);
                // beaconMode is stored as an already-serialised string, so Gson writes it as a
                // quoted string inside the beacon JSON.
                objs.put("beaconMode", "{\"id\":1}");
                String beaconString = GsonProvider.getGson().toJson(objs);

                Map<String, String> obj = new HashMap<String, String>();
                // The whole beacon JSON travels as one string parameter named beacon, e.g.
                // {"beacon":"{\"firmwareVersion\":\"latest\",...}"}.
                obj.put("beacon", beaconString);

                LogHelper.Logger.trace(TAG, "onDidGetLatestBeacon, %s, path: %s, new %s", GsonProvider.getGson().toJson(obj), api, beaconString);

                GetObjectsOperation op = new GetObjectsOperation();
                op.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_FIRMWARE_CONFIRM);
                op.setPath(api);
                op.setParams(obj);
                op.execute(operationListener);
            }

            @Override
            public void onDidFailWithError(BCError error)
            {
                fail("beaconapi callback fails."+error.getMessage());
            }

            @Override
            public void onDidGetBeaconRegions(BCBeaconRegion[] regions){}
            @Override
            public void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds) {}
            @Override
            public void onDidGetBeaconModes(BCBeaconMode[] beaconModes) {}
            @Override
            public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] beaconLoudnesses) {}
            @Override
            public void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights) {}
        };


    /******* flow related ********
     * 1. connect and login.
     * 2. get status opcode.
     */
    public BCBeaconFirmwareUpdateCommand(BCBeaconInternal internal, String macAddress)
    {
        // retriesLeft is zeroed after super returns, so it replaces whatever value the base
        // constructor set.
        super(internal, macAddress);
        retriesLeft = 0;
    }

    @Override
    public void connect()
    {
        // loginCallback is registered only after super.connect() returns, and it receives the
        // connection result that starts login.
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);

        updateProgress(1, "connecting");

        super.connect();

        LogHelper.Logger.trace(TAG, "start connecting");

        setCallback(loginCallback);
    }

    /**
     * Second step: once connected, it logs in and names writeStatusCallback as the step to run
     * after login.
     */
    BCBeaconCommand.CommandCallback loginCallback = new BCBeaconCommand.CommandCallback()
    {
        @Override
        public void onResult(Object param)
        {
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);

            updateProgress(5, "logging in");

            LogHelper.Logger.trace(TAG, "start logging in");

            login(writeStatusCallback);
        }
    };


    /**
     * Third step: optionally checks for the indicator characteristic, then writes the status
     * opcode.
     */
    BCBeaconCommand.CommandCallback writeStatusCallback =
        new BCBeaconCommand.CommandCallback()
        {
            @Override
            public void onResult(Object param)
            {
                // Subclasses that need the indicator fail here, before any write, when the beacon
                // lacks it.
                if (requiresIndicator())
                {
                    if (!hasIndicator())
                    {
                        String errorMsg = "Firmware update need indicator characteristic.";
                        fail(errorMsg);
                        return;
                    }
                }

                if (!writeCharacteristic(readStatusOpcode, BCBeaconCommand.BULK_CHARACTERISTIC_UUID))
                {
                    LogHelper.Logger.trace(TAG, "write status op fail.");
                    fail("write status op fail.");

                    return;
                }

                // Set after the write is issued. The write acknowledgement and the indicator
                // notification both arrive at readStatusCallback.
                setCallback(readStatusCallback);

                updateProgress(30, "reading status.");

                LogHelper.Logger.trace(TAG, "start reading status");
            }
        };

    BCBeaconCommand.CommandCallback readStatusCallback =
        new BCBeaconCommand.CommandCallback()
        {
            // Fourth step: waits for both the bulk write acknowledgement and the indicator
            // notification, in either order. The flags are fields of this callback object and stay
            // set between calls.
            boolean control = false;
            boolean indicator = false;
            @Override
            public void onResult(Object _characteristic)
            {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)_characteristic;

                if (characteristic.getUuid().compareTo(BCBeaconCommand.BULK_CHARACTERISTIC_UUID) == 0)
                {
                    LogHelper.Logger.trace(TAG, "callbackReadStatus - uuid control called back, waiting for indicator.");

                    control = true;
                }
                else if (characteristic.getUuid().compareTo(BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID) == 0)
                {
                    setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE);

                    byte[] statusBytes = characteristic.getValue();
                    // Encodes a copy of the value. statusData is later sent with the
                    // future-settings request.
                    statusData = Base64.encodeToString(statusBytes.clone(), Base64.NO_WRAP);

                    indicator = true;
                }

                if (control && indicator)
                {
                    LogHelper.Logger.trace(TAG, "read status data.");

                    updateProgress(40, "downloading firmware");

                    LogHelper.Logger.trace(TAG, "callbackReadStatus - write status op to drive data out.");

                    // Download starts first. The callback then switches to keep-alive, and the
                    // opcode is written again to keep data coming from the beacon.
                    startFirmwareDownload();

                    setCallback(keepAliveCallback);

                    if (!writeCharacteristic(readStatusOpcode, BCBeaconCommand.BULK_CHARACTERISTIC_UUID))
                    {
                        LogHelper.Logger.trace(TAG, "keep alive write status op fail.");
                        fail("write status op fail.");

                        return;
                    }
                }
            }
        };

    BCBeaconCommand.CommandCallback keepAliveCallback =
        new BCBeaconCommand.CommandCallback()
        {
            // Fifth step: loops on status opcode writes while lastError still holds
            // Integer.MAX_VALUE. Each round needs one indicator event and one bulk
            // acknowledgement, and then it finishes, fails or writes again.
            boolean control = false;
            boolean indicator = false;
            boolean apiReturned = false;

            @Override
            public void onResult(Object _characteristic)
            {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)_characteristic;
                // Any state other than KEEP_ALIVE stops both queues and fails the command.
                if (getState() != BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE)
                {
                    writeQueue.cancel();
                    operationQueue.cancel();
                    fail("incorrect state");

                    updateProgress(0,"fail: incorrect state.");

                    LogHelper.Logger.trace(TAG, "command state is %s", getState());
                    return;
                }

                if (characteristic.getUuid().compareTo(BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID) == 0)
                {
                    indicator = true;

                    // Example: once parseSettings succeeds, lastError is 0 and this event sets
                    // apiReturned. Integer.MAX_VALUE falls through to keep waiting, and any other
                    // code fails here.
                    if (lastError.getStatusCode() == 0)
                    {
                        LogHelper.Logger.trace(TAG, "api returned with no error, go on writing fw and settings sequence.");

                        apiReturned = true;
                    }
                    else if (lastError.getStatusCode() != Integer.MAX_VALUE)
                    {
                        LogHelper.Logger.trace(TAG, "error: api returned with error code :%d %s", lastError.getStatusCode(), lastError.getMessage());

                        updateProgress(0,"fail: api returned with error code.");

                        fail ("api returned with error code :"+lastError.getStatusCode()+" "+lastError.getMessage());

                        return;
                    }
                }
                else if (characteristic.getUuid().compareTo(BCBeaconCommand.BULK_CHARACTERISTIC_UUID) == 0)
                {
                    LogHelper.Logger.trace(TAG, "data write on control.");

                    control = true;
                }

                if (control && indicator)
                {
                    if (apiReturned)
                    {
                        LogHelper.Logger.trace(TAG, "writing firmwares.");

                        updateProgress(70, "firmware downloaded.");

                        // finishUpdate is subclass code that takes over once the server step has
                        // returned.
                        finishUpdate();
                    }
                    else
                    {
                        // The opcode is rewritten only while no result has arrived. Both flags are
                        // then reset, so the next round needs both events again.
                        if (lastError.getStatusCode() == Integer.MAX_VALUE)
                        {
                            if (!writeCharacteristic(readStatusOpcode, BCBeaconCommand.BULK_CHARACTERISTIC_UUID))
                            {
                                LogHelper.Logger.trace(TAG, "KAL write status op fail.");
                                fail("write status op fail.");

                                return;
                            }

                            indicator = false;
                            control = false;

                            LogHelper.Logger.trace(TAG, "callbackKeepAlive - write status op to drive data out 2. %s", characteristic.getUuid());
                        }
                    }
                }
            }
        };

    /**
     * Splits the Base64 future settings into settings key, bulk packets and mac.
     */
    protected void parseSettings(String str)
    {
        // A null string leaves -1 in lastError, so the next indicator event in keepAliveCallback
        // fails the command.
        if (str == null)
        {
            lastError.setStatusCode(-1);
            lastError.setMessage("futue settings is null.");
            return;
        }

        // Layout is a 16-byte key, then the bulk data, then a 16-byte mac. For example, 50 bytes
        // give the key at 0-15, bulk at 16-33 (18 bytes) and the mac at 34-49.
        byte[] parsed = Base64.decode(str, Base64.NO_WRAP);
        int len = parsed.length;

        // More than 32 bytes are required so at least one bulk byte exists; exactly 32 is
        // rejected.
        if (len > 16 + 16)
        {
            settingsKey = new byte[16];
            System.arraycopy(parsed, 0, settingsKey, 0, 16);

            buildBulkPackets(parsed, 16, len - 16 - 16);

            macBytes = new byte[16];
            System.arraycopy(parsed, len - 16, macBytes, 0, 16);

            lastError.setStatusCode(0);
        }
        else
        {
            lastError.setStatusCode(-1);
            lastError.setMessage("Settings Data is wrong length " + len);
        }

    }

    /**
     * Writes the settings key, then all bulk packets, then the mac, with each step registering the
     * callback for the next one. onSettingsWritten runs when the mac write is acknowledged on the
     * bulk characteristic.
     */
    protected void writeBulkData()
    {
        writeSettingsKey(settingsKey);

        setCallback(new BCBeaconCommand.CommandCallback()
        {
            @Override
            public void onResult(Object param)
            {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)param;

                // 18 matches the packet size that buildBulkPackets builds.
                startBulkWrite(bulkPackets, 18);

                setCallback(new BCBeaconCommand.CommandCallback()
                {
                    @Override
                    public void onResult(Object param) {
                        // A descriptor result also moves on to the next packet.
                        if (param instanceof BluetoothGattDescriptor)
                        {
                            writeNextBulkPacket();
                            return;
                        }

                        if (((BluetoothGattCharacteristic) param).getUuid().compareTo(BCBeaconCommand.BULK_CHARACTERISTIC_UUID) == 0)
                        {
                            // bulkOffset and bulkLength are inherited counters; comparing them
                            // decides between sending another packet and writing the mac.
                            if (bulkOffset < bulkLength)
                            {
                                LogHelper.Logger.trace(TAG, "write bulk next ...");
                                writeNextBulkPacket();
                            }
                            else
                            {
                                LogHelper.Logger.trace(TAG, "write bulk data all done ...");

                                writeMac(macBytes);

                                setCallback(new BCBeaconCommand.CommandCallback() {
                                    @Override
                                    public void onResult(Object param) {
                                        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)param;
                                        LogHelper.Logger.trace(TAG, "writing mac back, uuid %s", characteristic.getUuid());

                                        // Indicator notifications are ignored here; only the bulk
                                        // acknowledgement of the mac write continues the flow.
                                        if (characteristic.getUuid().compareTo(BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID) != 0)
                                        {
                                            if (characteristic.getUuid().compareTo(BCBeaconCommand.BULK_CHARACTERISTIC_UUID) == 0)
                                            {
                                                onSettingsWritten();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        else
                        {
                            LogHelper.Logger.trace(TAG, "char found: %s", param.getClass().getSimpleName());
                        }
                    }
                });
            }
        });
    }

    /**
     * Packs the bulk section into numbered 18-byte packets: an opcode byte, a packet index, then
     * up to 16 data bytes.
     */
    private void buildBulkPackets(byte[] bulkDataEnd, int start, int len)
    {
        // Ceiling division by 16: 18 bytes give 1 + 1 = 2 packets, 32 give 2, and 33 give 3.
        int writesCount = (len / 16) + (len % 16 != 0 ? 1 : 0);

        bulkPackets = new byte[writesCount * 18];

        for (int i = 0; i < writesCount; i++)
        {
            // The last packet copies only the remainder. With 18 bytes, packet 1 copies 2, and its
            // other 14 data bytes stay zero from array creation.
            int toCopy = Math.min(16, len - i * 16);
            bulkPackets[i * 18] = (byte) BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA.getValue();
            // The index is stored as one byte, so only the low 8 bits of i are kept.
            bulkPackets[i * 18 + 1] = (byte) i;

            System.arraycopy(bulkDataEnd, i * 16 + start, bulkPackets, i * 18 + 2, toCopy);
        }

    }

    /**
     * Needs statusData from readStatusCallback. The reply goes to operationListener, which passes
     * the settings to parseSettings.
     */
    public void downloadSettings()
    {
        updateProgress(55, "downloading settings");

        beacon.downloadFutureSettings(firmwareVersion, statusData, operationListener);
    }

    @Override
    public void fail(String error)
    {
        // Stops queued work and any status polling before the base class marks the command failed.
        writeQueue.cancel();
        operationQueue.cancel();

        if (statusPollTimer != null)
        {
            statusPollTimer.cancel();
            statusPollTimer = null;
        }

        super.fail(error);
    }

    @Override
    public boolean isTimedOut()
    {
        // Long-running states allow 450000 ms (30 * 15 * 1000) since the state began.
        if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED
                || getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE
                || getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE)
        {
            long time = System.currentTimeMillis() - getStateTime().getTime();
            return time > 30 * 15 * 1000; // milli secs, 7.5 minutes
        }
        else if (getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING
                || getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_DISCONNECTING)
        {
            // Connecting and disconnecting get a shorter limit of 60000 ms.
            long time = System.currentTimeMillis() - getStateTime().getTime();

            return time > 60 * 1000; // milli secs, 60 seconds
        }

        return super.isTimedOut();
    }

    /***************** confirm ****************/
    protected void checkStatus()
    {
        List<String> statusKey = new ArrayList<String>();
        statusKey.add("BC_AD_DATA_TYPE_ENCRYPED_STATUS_KEY");

        // Each tick reads the latest cached advertisement data for this beacon.
        BCBeaconUpdates updates = ServiceRegistry.getInstance().getApiClient().getCachedBeacon(beacon);
        if (updates == null && statusPollTimer != null) {
            statusPollTimer.cancel();
            statusPollTimer = null;
            fail("Cached beacon is null.");
            return;
        }
        // fail if the max of wait time is hit
        if (pollCount > 30 * 3)
        {
            fail("Timeout of waiting for status");
            return;
        }
        // At one tick per second, ticks 1 to 91 see pollCount 0 to 90 and pass. The 92nd tick sees
        // 91 and fails, about 92 seconds after polling starts.
        pollCount++;
        String statusInHex = updates.getStringFromLatestAdDataForKey("BC_AD_DATA_ENCRYPTED_STATUS_KEY", statusKey);
        LogHelper.Logger.trace(TAG, "check status: %s", statusInHex);
        if (statusInHex != null)
        {
            // The Base64 form is only logged; confirmWithStatus gets the raw bytes from
            // hexToBytes.
            LogHelper.Logger.trace(TAG, "check status: %s %s", statusInHex, Base64.encodeToString(HexUtils.fromHexString(statusInHex), Base64.NO_WRAP));
            // The timer is cancelled on the first non-null status, so later ticks do not request
            // another confirm.
            statusPollTimer.cancel();
            confirmWithStatus(hexToBytes(statusInHex));
        }
    }

    protected void confirmWithStatus(byte[] status)
    {
        updateProgress(98, "Confirming");

        // The reply reaches onDidConfirmBeaconVersion, which refreshes the beacon, and the refresh
        // reply then finishes the command.
        beacon.confirmBeaconUpdateWithStatusData(status, beaconCallback);
    }

    protected void confirmLegacy()
    {
        LogHelper.Logger.trace(TAG, "Confirm firmware update legacy.");

        updateProgress(98,"Confirming");

        // The reply reaches onDidGetLatestBeacon, which sends the firmware-confirm request.
        beacon.getLatestBeacon(beaconCallback);
    }

    protected void startStatusPolling()
    {
        // Runs checkStatus on the Timer's own thread, first after one second and then every
        // second, with pollCount reset to 0.
        statusPollTimer = new Timer("repeatCheckingStatus");
        pollCount = 0;
        statusPollTimer.scheduleAtFixedRate(new TimerTask()
        {
            public void run()
            {
                checkStatus();
            }
        }, 1000, 1000);
    }
}
