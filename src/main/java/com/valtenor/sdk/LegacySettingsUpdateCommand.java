/*
 * Rewrites a beacon's settings over Bluetooth through a fixed chain of callbacks, each taking one
 * action and then registering the next step with setCallback. start asks the beacon for its latest
 * version. The reply stores that version, connects and logs in, and then control data, the
 * proximity UUID and the version byte are written in turn, with progress rising from 10 to 90. The
 * last write disconnects and asks the beacon to confirm the version, and the confirmation triggers
 * a refresh whose completion finishes the command. The stored beaconVersion is the state every
 * write step reads.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The <code>LegacySettingsUpdateCommand</code> class implements the
 * command updating the beaconSettings data to a beacon.
 */
class LegacySettingsUpdateCommand extends BCBeaconCommand {

    /**
     * Set only by onDidGetLatestBeaconVersion. While it is null, each write callback returns
     * without writing or registering a next step, so the chain stops there.
     */
    private BCBeaconVersion beaconVersion;

    public LegacySettingsUpdateCommand(BCBeaconInternal beaconInternal, String identifier) {
        super(beaconInternal,identifier);
        priority = 5;
    }

    /**
     * The <code>start()</code> method starts the beaconSettings update
     */
    @Override
    public void start() {
        // Only requests the version; connecting waits until onDidGetLatestBeaconVersion receives
        // it.
        fetchLatestVersion();
        setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
    }

    CommandCallback finishCallback = new CommandCallback() {
        @Override
        public void onResult(Object c) {

            BluetoothGattCharacteristic btChar = (BluetoothGattCharacteristic) c;

            // A null result, or a characteristic other than BULK, is logged and ignored without
            // calling setCallback, so the current handler stays in place for a later matching
            // result.
            if (btChar == null || btChar.getUuid().compareTo(BCBeaconCommand.BULK_CHARACTERISTIC_UUID) != 0) {
                LogHelper.Logger.trace("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine3 is with wrong char");
                return;
            }

            // Marks the command finished before disconnecting. confirmVersion then sends the
            // version through beacon, and the reply arrives on beaconCallback.
            state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;

            setProgress(90, "Comfirming");
            beacon.needsToRediscoverPeripheral();
            disconnect();
            confirmVersion();
            LogHelper.Logger.trace("BCBeaconSettingsUpdateLegacyCommand", "finish successful");
        }
    };

    CommandCallback writeVersionCallback = new CommandCallback() {
        @Override
        public void onResult(Object c) {
            BluetoothGattCharacteristic btChar = (BluetoothGattCharacteristic) c;

            if (btChar == null || btChar.getUuid().compareTo(BCBeaconCommand.BULK_CHARACTERISTIC_UUID) != 0) {
                LogHelper.Logger.trace("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine2 is with wrong char");
                return;
            }

            if (beaconVersion != null) {
                setProgress(80, "Writing 3");

                // Only the low 8 bits of the version reach the beacon: a version of 300 is written
                // as 44, and 200 as the signed byte -56.
                writeByte(Integer.valueOf(beaconVersion.getVersion().intValue()).byteValue());

                setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_VERSION);

                setCallback(finishCallback);
                LogHelper.Logger.trace("BCBeaconSettingsUpdateLegacyCommand", "write line3 version");
            }
        }
    };

    CommandCallback writeUuidCallback = new CommandCallback() {
        @Override
        public void onResult(Object c) {
            BluetoothGattCharacteristic btChar = (BluetoothGattCharacteristic) c;

            if (btChar == null || btChar.getUuid().compareTo(BCBeaconCommand.BULK_CHARACTERISTIC_UUID) != 0) {
                LogHelper.Logger.trace("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine1 is with wrong char");
                return;
            }

            if (beaconVersion != null) {
                setProgress(70, "Writing 2");
                // Fallback used when the version's proximity UUID is null or blank, so writeUuid
                // always receives a string.
                String uuid = "00000000-0000-0000-0000-000000000000";
                if (!StringUtils.isBlank(beaconVersion.getProximityUUID())) {
                    uuid = beaconVersion.getProximityUUID();
                }
                writeUuid(uuid);

                setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_UUID);

                setCallback(writeVersionCallback);
                LogHelper.Logger.trace("BCBeaconSettingsUpdateLegacyCommand", "write line2 uuid");
            }
        }
    };

    CommandCallback writeControlCallback = new CommandCallback() {
        @Override
        public void onResult(Object c) {
            BluetoothGattCharacteristic btChar = (BluetoothGattCharacteristic) c;

            // Unlike the BULK checks, this one lets a null result through: only a non-null
            // characteristic whose UUID is not MILK is ignored, so a null login result still
            // proceeds to the control write.
            if (btChar != null && btChar.getUuid().compareTo(BCBeaconCommand.MILK_CHARACTERISTIC_UUID) != 0) {
                LogHelper.Logger.trace("BCBeaconSettingsUpdateLegacyCommand", "callbackLoginSuccess is with wrong char");
                return;
            }

            if (beaconVersion != null) {
                setProgress(60, "Writing 1");

                // Defaults are loudness level, major and minor 0, measured power -80, and privacy
                // duration 1440. Measured power comes from the version first, then from its loudness.
                int loudnessLevel = 0;
                if (beaconVersion.getBeaconLoudness() != null) {
                    loudnessLevel = beaconVersion.getBeaconLoudness().getLevel();
                }
                int minor = 0;
                if (beaconVersion.getMinor() != null) {
                    minor = beaconVersion.getMinor().intValue();
                }
                int major = 0;
                if (beaconVersion.getMajor() != null) {
                    major = beaconVersion.getMajor().intValue();
                }
                byte measuredPower = (byte) -80;
                if (beaconVersion.getMeasuredPowerAt1Meter() != null) {
                    measuredPower = beaconVersion.getMeasuredPowerAt1Meter().byteValue();
                } else if (beaconVersion.getBeaconLoudness() != null) {
                    measuredPower = (byte) beaconVersion.getBeaconLoudness().getMeasuredPowerAt1Meter();
                }

                int privacyDuration = 1440;
                if (beaconVersion.getPrivacyDuration() != null) {
                    privacyDuration = beaconVersion.getPrivacyDuration().intValue();
                }

                // Target speed and beacon mode are read without null checks, so the version must
                // carry both. The loudness level and mode ID are narrowed to single bytes.
                writeControlData((byte)loudnessLevel,
                        beaconVersion.getTargetSpeed().getMilliseconds(),
                        measuredPower,
                        (byte)beaconVersion.getBeaconMode().getBeaconModeID(),
                        major, minor, privacyDuration);

                setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_CONTROL_DATA);

                setCallback(writeUuidCallback);
                LogHelper.Logger.trace("BCBeaconSettingsUpdateLegacyCommand", "write line1 control data");
            }
        }
    };

    protected BCBeaconCallback beaconCallback = new BCBeaconCallback() {

        // Entry into the chain after start: the fetched version is kept for every write step, and
        // the connection result is routed to connectCallback.
        @Override public void onDidGetLatestBeaconVersion(BCBeaconVersion beaconVersion) {
            LegacySettingsUpdateCommand.this.beaconVersion = beaconVersion;
            setProgress(10, "Retrieved");
            connect();

            setCallback(connectCallback);
        }

        @Override
        public void onDidConfirmBeaconVersion() {
            // Refreshes the beacon with this same callback, whose onDidRefreshBeacon finishes the
            // command, and clears the cached regions.
            beacon.refreshBeacon(beaconCallback);
            ServiceRegistry.getInstance().getBeaconRegionManager().clearRegions();
            LogHelper.Logger.trace("BCBeaconSettingsUpdateLegacyCommand", "update comfirmed");
        }

        @Override public void onDidRefreshBeacon() {
            finish();
            LogHelper.Logger.trace("BCBeaconSettingsUpdateLegacyCommand", "refresh beacon done");
        }

        @Override
        public void onDidFailWithError(BCError error) {
            // A failure reported on this callback ends the command.
            fail(error);
        }

        // The remaining callbacks are not used by this command and do nothing.
        @Override public void onDidUpdateBeacon() {}
        @Override public void onDidGetBeaconVersion(BCBeaconVersion bcBeaconVersion) {}

        @Override
        public void onDidGetTargetSpeeds(BCTargetSpeed[] bcTargetSpeeds) {}

        @Override
        public void onDidGetBeaconModes(BCBeaconMode[] bcModes) {}

        @Override
        public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] bcLoudnesses) {}

        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights bcBeaconInsights) {}

        @Override
        public void onDidGetLatestBeacon(BCBeacon bcBeacon) {}

        @Override
        public void onDidGetBeaconRegions(BCBeaconRegion[] bcBeaconRegions) {}
    };

    CommandCallback connectCallback = new CommandCallback() {
        @Override
        public void onResult(Object c) {
            // Login reports to writeControlCallback, which expects the MILK characteristic or
            // null.
            setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);

            setProgress(20, "Writing 0");
            LogHelper.Logger.trace("BCBeaconSettingsUpdateLegacyCommand", "start to login...");
            login(writeControlCallback);
        }
    };

    // Call API to get beacon versions
    public void fetchLatestVersion() {
        beacon.getLatestBeaconVersion(beaconCallback);
    }

    public void confirmVersion() {
        // Does nothing unless both beacon and a fetched version are present; finishCallback
        // reaches it after disconnecting.
        if (beacon != null && beaconVersion != null) {
            beacon.confirmBeaconVersion(beaconVersion.getVersion(),beaconCallback);
            LogHelper.Logger.trace("BCBeaconSettingsUpdateLegacyCommand", "send confirmation beaconid %s new beaconid %s,new version %d",
                    beacon.id,
                    beaconVersion.getBeaconID(), beaconVersion.getVersion());
        }
    }
}
