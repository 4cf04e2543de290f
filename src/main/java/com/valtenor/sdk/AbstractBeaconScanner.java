/*
 * Tracks which of five scan states the app is in, derived from foreground or background status,
 * the screen and how many sites the device is inside, and restarts the subclass scanner when that
 * state changes. Site counts, screen broadcasts and a main-thread timer all go through
 * requestState, which re-arms the timer and calls updateApplicationState only when the state
 * differs. updateApplicationState drops changes while the screen is off unless the current state
 * is FOREGROUNDED, and skips the restart when API use is on but the app token is not verified.
 * Shared helpers cover the last-scan-time preference, service UUID parsing, receiver registration
 * and a deep-sleep wakeup alarm.
 */
package com.valtenor.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

abstract class AbstractBeaconScanner {

    /**
     * Scan states held in applicationState; stateName maps each value back to its constant name
     * for logging.
     */
    protected static final int BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE = 0;
    protected static final int BC_SCAN_STATE_APP_FOREGROUNDED = 1;
    protected static final int BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE = 2;
    protected static final int BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE = 3;
    protected static final int BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE = 4;

    private Context context;
    protected PowerManager powerManager;
    public static String prefLastScanTime = "PREF_LAST_SCAN_TIME";
    /**
     * Bluetooth base UUID; bytesToUuid adds 16- and 32-bit service UUIDs into its top 32 bits.
     */
    public static final ParcelUuid baseUuid = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");

    public abstract void prepare();
    public abstract void release();

    /**
     * Called after every state change that updateApplicationState accepts and on every
     * Bluetooth-on broadcast.
     */
    protected abstract void restartScanning();
    /**
     * Entry point for each advertisement; the Legacy and Lollipop scanners call it from their scan
     * callbacks with the raw scan record bytes.
     */
    public abstract void onDeviceScanned(String deviceName, String mac, int rssi, final byte[] scanRecord);
    public abstract void reset();

    protected BluetoothAdapter bluetoothAdapter;
    protected EventDispatcher scanListener;
    /**
     * Current scan state, one of the BC_SCAN_STATE constants; it starts as FOREGROUNDED, so the
     * first refreshApplicationState arms the short timer.
     */
    protected volatile Integer applicationState;
    protected HandlerThread handlerThread;
    protected Handler handler;
    private volatile Boolean active;
    private volatile Boolean screenOff;
    /**
     * Id of the current scan session; subclasses replace it with a fresh random UUID on each start
     * and report it in the started and stopped events.
     */
    private volatile UUID scanId;
    /**
     * True until setInBackground(false) is called; refreshScanState uses it to choose between the
     * background and foreground states.
     */
    private volatile Boolean inBackground;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    /**
     * Number of sites the device is inside; it never goes below zero, and only its 0 to 1 and 1 to
     * 0 steps trigger a state refresh.
     */
    private volatile Integer sitesInsideCount;
    public static String extraAlarmWakeup = "EXTRA_ALARM_WAKEUP";

    /**
     * Without a service context, alarmManager, alarmIntent and powerManager stay null, so
     * scheduleAlarm and cancelAlarm do nothing and screenOff stays false.
     */
    public AbstractBeaconScanner(EventDispatcher eventDispatcher) {
        LogHelper.Logger.trace("ValteNorBLEScanner", "ValteNorBLEScanner created");
        scanListener = eventDispatcher;
        applicationState = BC_SCAN_STATE_APP_FOREGROUNDED;
        handler = new Handler(Looper.getMainLooper());
        screenOff = active = false;
        scanId = UUID.randomUUID();
        inBackground = true;
        sitesInsideCount = 0;
        context = ValteNorSDKService.getServiceContext();

        if (context != null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, ValteNorSDKService.class);
            intent.putExtra(extraAlarmWakeup, true);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent. The wakeup starts
            // ValteNorSDKService with extraAlarmWakeup set to true.
            alarmIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Seeds screenOff from the current display state so the first updateApplicationState
            // call applies the right screen-off rule.
            screenOff = !powerManager.isScreenOn();
        }
    }

    private void setApplicationState(int state) {
        synchronized (applicationState) {
            applicationState = state;
        }
    }

    private int getSitesInsideCount() {
        synchronized (sitesInsideCount) {
            return sitesInsideCount;
        }
    }

    private void setSitesInsideCount(int count) {
        synchronized (sitesInsideCount) {
            sitesInsideCount = count;
        }
    }

    protected void setScreenOff(boolean val) {
        synchronized (screenOff) {
            screenOff = val;
        }
    }

    protected boolean isActive() {
        synchronized (active) {
            return active;
        }
    }

    protected void setActive(boolean value) {
        synchronized (active) {
            active = value;
        }
    }

    protected boolean isScreenOff() {
        synchronized (screenOff) {
            return screenOff;
        }
    }

    /**
     * Drops the change while the screen is off unless the current state, not the requested one, is
     * FOREGROUNDED. For example, once screen-off has set BACKGROUND_NOT_IN_SITE, a site entry
     * asking for BACKGROUND_IN_SITE is ignored until the screen is on again.
     */
    protected void updateApplicationState(int state) {

        if(isScreenOff() && getApplicationState() != BC_SCAN_STATE_APP_FOREGROUNDED) {
            LogHelper.Logger.trace("ValteNorBLEScanner", "Screen is off. Application state change ignored. %s", stateName(state));
            return;
        }

        LogHelper.Logger.trace("ValteNorBLEScanner", "application state SET to %s", stateName(state));

        // The state is stored before the token check, so an unverified app still tracks state
        // changes without restarting the scanner.
        setApplicationState(state);

        // With API use enabled, scanning is not restarted until the app token is verified.
        if (ServiceRegistry.getInstance().getSettingsStore().isUseApi() && ValteNorSDK.getAppTokenVerificationStatus() !=
                ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            return;
        }

        restartScanning();
    }

    public boolean isInBackground() {
        synchronized (inBackground) {
            return inBackground;
        }
    }

    public void setInBackground(boolean value) {
        synchronized (inBackground) {
            inBackground = value;
        }
    }

    /**
     * Returns 0 when there is no context or nothing has been stored yet; otherwise it returns the
     * value setLastScanTime last committed.
     */
    public Long getLastScanTime() {

        if (context == null) return 0L;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (preferences.contains(prefLastScanTime)) {
            return preferences.getLong(prefLastScanTime, 0);
        } else {
            return 0L;
        }
    }

    /**
     * Unknown values fall through to the default name; state must be non-null because the switch
     * unboxes it.
     */
    protected String stateName(Integer state) {

        String ret = "BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE";

        switch (state) {

            case BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE:
                ret = "BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE";
                break;

            case BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE:
                ret =  "BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE";
                break;

            case BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE:
                ret = "BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE";
                break;

            case BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE:
                ret = "BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE";
                break;

            case BC_SCAN_STATE_APP_FOREGROUNDED:
                ret = "BC_SCAN_STATE_APP_FOREGROUNDED";
                break;
        }
        return ret;
    }

    /**
     * Only the 0 to 1 step refreshes the state: from count 0 the new count 1 calls onForegrounded,
     * while going from 1 to 2 does nothing more.
     */
    public void incrementSitesInsideCount() {
        int count = getSitesInsideCount();

        setSitesInsideCount(count + 1);

        if (count == 0 && getSitesInsideCount() > 0) {
            LogHelper.Logger.trace("ValteNorBLEScanner", "incrementSitesInsideCount -> refreshApplicationState");
            onForegrounded();
        }
    }

    /**
     * Ignored at zero so the count never goes negative; only the step from 1 to 0 calls
     * refreshApplicationState(true).
     */
    public void decrementSitesInsideCount() {
        int count = getSitesInsideCount();
        if (count > 0) {

            setSitesInsideCount(count - 1);

            if (getSitesInsideCount() == 0) {
                LogHelper.Logger.trace("ValteNorBLEScanner", "decrementSitesInsideCount -> refreshApplicationState");
                refreshApplicationState(true);
            }
        }
    }

    public void onForegrounded() {
        refreshApplicationState(false);
    }

    /**
     * Runs after the delay set in requestState. Only FOREGROUNDED and FOREGROUND_NOT_IN_SITE
     * re-evaluate the state, so the in-site and background states keep no polling timer.
     */
    private Runnable stateTimer = new Runnable(){
        @Override
        public void run() {
            if(getApplicationState() == BC_SCAN_STATE_APP_FOREGROUNDED) {
                refreshScanState();
            } else if (getApplicationState() == BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE) {
                refreshScanState();
            }
        }
    };

    /**
     * Removes any pending stateTimer run, and does nothing when no handler exists.
     */
    protected void cancelStateTimer() {
        if (handler != null) {
            handler.removeCallbacks(stateTimer);
        }
    }

    protected int getApplicationState() {
        synchronized (applicationState) {
            return applicationState;
        }
    }

    /**
     * From FOREGROUNDED the same state is requested again, which only re-arms the 19.6 s timer;
     * from any other state the state is recomputed from background status and site count.
     */
    public void refreshApplicationState(boolean fromExitedSite) {

        LogHelper.Logger.trace("ValteNorBLEScanner", "refreshApplicationState in %s", isInBackground() ? "background" : "foreground" );

        if (getApplicationState() == BC_SCAN_STATE_APP_FOREGROUNDED) {
            requestState(BC_SCAN_STATE_APP_FOREGROUNDED);
        } else {
            refreshScanState();
        }
    }

    protected void requestState(int requestedState) {

        int elapsedRealTimeIntervalMs = 0;

        // Each request first drops the pending run, so at most one stateTimer run is queued.
        handler.removeCallbacks(stateTimer);

        if (requestedState == BC_SCAN_STATE_APP_FOREGROUNDED) {
            // 20 * 980 = 19,600 ms before FOREGROUNDED is turned into one of the four concrete
            // states.
            elapsedRealTimeIntervalMs = 20 * 980;
            LogHelper.Logger.trace("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_FOREGROUNDED");
            handler.postDelayed(stateTimer, elapsedRealTimeIntervalMs);
        } else if (requestedState == BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE) {
            // 40 * 980 = 39,200 ms. If the recomputed state is still FOREGROUND_NOT_IN_SITE, each
            // firing re-arms this delay, so a foreground app outside any site re-checks about
            // every 39 s.
            elapsedRealTimeIntervalMs = 40 * 980;
            LogHelper.Logger.trace("ValteNorBLEScanner", "add timer for BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE");
            handler.postDelayed(stateTimer, elapsedRealTimeIntervalMs);
        }

        // The timer is re-armed even when the state is unchanged, but updateApplicationState and
        // its scanner restart run only on a real change.
        if (getApplicationState() == requestedState) {
            LogHelper.Logger.trace("ValteNorBLEScanner", "Application state request is the same. Do nothing");
        } else {
            updateApplicationState(requestedState);
        }
    }
    /**
     * Maps the background flag and site count to one of four states; for example, foreground with
     * 2 sites gives FOREGROUND_IN_SITE and background with 0 gives BACKGROUND_NOT_IN_SITE.
     */
    private void refreshScanState() {

        if (isInBackground()) {
            if (getSitesInsideCount() > 0) {
                requestState(BC_SCAN_STATE_APP_IN_BACKGROUND_IN_SITE);
            } else {
                requestState(BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE);
            }
        } else {
            if (getSitesInsideCount() > 0) {
                requestState(BC_SCAN_STATE_APP_IN_FOREGROUND_IN_SITE);
            } else {
                requestState(BC_SCAN_STATE_APP_IN_FOREGROUND_NOT_IN_SITE);
            }
        }
    }

    /**
     * Subclasses read this when reporting a scan stop, so it carries the id set by the latest
     * start.
     */
    protected UUID getScanId() {
        synchronized (scanId) {
            return scanId;
        }
    }

    protected void setScanId(UUID uuid) {
        synchronized (scanId) {
            scanId = uuid;
        }
    }

    /**
     * Does nothing without a context; commit() writes synchronously under the same key that
     * getLastScanTime reads.
     */
    protected void setLastScanTime(Long scanTime) {

        if (context == null) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(prefLastScanTime, scanTime).commit();
    }

    /**
     * Returns null whenever bytesToUuid rejects the input.
     */
    public static ParcelUuid toParcelUuid(byte[] serviceUuidBytes) {
        UUID uuid = bytesToUuid(serviceUuidBytes);
        if (uuid != null)
            return new ParcelUuid(uuid);
        return null;
    }

    // Accepts 16-, 32- or 128-bit little-endian service UUIDs; short forms are placed onto the base UUID.
    public static UUID bytesToUuid(byte[] serviceUuidBytes) {
        // Null input, or any length other than 2, 4 or 16 bytes, yields null.
        if (serviceUuidBytes == null) return null;

        int byteCount = serviceUuidBytes.length;
        if (byteCount != 2 && byteCount != 4 && byteCount != 16) {
            return null;
        }

        if (byteCount == 16) {
            // The 128-bit form is fully reversed: bytes 8-15 read little-endian become the high
            // half, and bytes 0-7 the low half.
            ByteBuffer buffer = ByteBuffer.wrap(serviceUuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            long msb = buffer.getLong(8);
            long lsb = buffer.getLong(0);
            return new UUID(msb, lsb);
        }

        // Short forms are assembled least significant byte first; for example, {0x0D, 0x18} gives
        // 0x180D.
        long value;
        if (byteCount == 2) {
            value = serviceUuidBytes[0] & 0xFF;
            value += (serviceUuidBytes[1] & 0xFF) << 8;
        } else {
            value = serviceUuidBytes[0] & 0xFF;
            value += (serviceUuidBytes[1] & 0xFF) << 8;
            value += (serviceUuidBytes[2] & 0xFF) << 16;
            value += (serviceUuidBytes[3] & 0xFF) << 24;
        }

        // Shifting the short value left 32 bits puts it in the first UUID group, so 0x180D yields
        // 0000180D-0000-1000-8000-00805F9B34FB.
        long msb = baseUuid.getUuid().getMostSignificantBits() + (value << 32);
        long lsb = baseUuid.getUuid().getLeastSignificantBits();

        return new UUID(msb, lsb);
    }


    /**
     * Unregisters first so repeated calls never leave a receiver registered twice, and looks the
     * context up again in case the service had none at construction.
     */
    protected void registerReceivers() {

        unregisterReceivers();

        if (context == null) {
            context = ValteNorSDKService.getServiceContext();
        }

        // Without a service context no receivers are registered, and screen and Bluetooth changes
        // go unnoticed.
        if (context == null) return;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        context.registerReceiver(screenReceiver, filter);
        context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        LogHelper.Logger.trace("ValteNorBLEScanner", "screen-onoff revr is registered");
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered; each attempt
     * is caught and logged separately so the second one still runs.
     */
    protected void unregisterReceivers() {

        if (context == null) return;

        try {
            context.unregisterReceiver(screenReceiver);
        } catch(IllegalArgumentException ex) {
            LogHelper.Logger.trace("ValteNorBLEScanner", ex.toString());
        }

        try {
            context.unregisterReceiver(bluetoothStateReceiver);
        } catch(IllegalArgumentException ex) {
            LogHelper.Logger.trace("ValteNorBLEScanner", ex.toString());
        }
    }

    protected void scheduleAlarm() {

        // Cancelling first keeps at most one wakeup pending for alarmIntent.
        cancelAlarm();

        if (context == null || alarmManager == null || alarmIntent == null) {
            return;
        }

        SdkConfigurator configurator = ServiceRegistry.getInstance().getSettingsStore();
        long wakeup = configurator.getDeepSleepWakeupIntervalMinutes();
        // Minutes become an elapsed-realtime deadline; for example, 15 minutes gives now + 900,000
        // ms. Elapsed time keeps counting during deep sleep and ignores wall-clock changes.
        long wakeIn = SystemClock.elapsedRealtime() + (wakeup * 60 * 1000);

        LogHelper.Logger.trace("ValteNorBLEScanner", "setAlarmManager for %d mins", configurator.getDeepSleepWakeupIntervalMinutes());

        // From Android M, setAndAllowWhileIdle lets the wakeup fire during Doze idle; older
        // versions use plain set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeIn, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeIn, alarmIntent);
        }
    }

    protected void cancelAlarm() {
        LogHelper.Logger.trace("ValteNorBLEScanner", "cancelAlarmManager");
        if (alarmManager != null && alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
        }
    }

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                LogHelper.Logger.trace("ValteNorBLEScanner", "Screen turned off. Application going in to background");

                // The state is set before the flag. With the flag already true,
                // updateApplicationState would drop this change unless the state was FOREGROUNDED.
                updateApplicationState(BC_SCAN_STATE_APP_IN_BACKGROUND_NOT_IN_SITE);
                setScreenOff(true);
            } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                LogHelper.Logger.trace("ValteNorBLEScanner", "Screen turned on");
                // The flag is cleared before FOREGROUNDED is requested so the screen-off rule
                // cannot block it; the request also arms the 19.6 s timer.
                setScreenOff(false);

                requestState(BC_SCAN_STATE_APP_FOREGROUNDED);
            }

        }
    };

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Integer.MIN_VALUE marks a null intent or a missing extra, which matches neither
            // branch; the turning-on and turning-off states are ignored too.
            int state = Integer.MIN_VALUE;

            if (intent != null) {
                state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            }

            if (state == BluetoothAdapter.STATE_ON) {
                LogHelper.Logger.trace("ValteNorBLEScanner", "Bluetooth enabled");

                // scanListener is copied to a local before the null check and the call.
                EventDispatcher dispatcher = scanListener;
                if (dispatcher != null) {
                    dispatcher.onBluetoothEnabled();
                }

                // Restarts on every Bluetooth-on broadcast, whatever the app state or token
                // status.
                restartScanning();

            } else if (state == BluetoothAdapter.STATE_OFF) {

                // Bluetooth off only notifies the listener; no stop or restart is attempted here.
                LogHelper.Logger.trace("ValteNorBLEScanner", "Bluetooth disabled");

                EventDispatcher dispatcher = scanListener;
                if (dispatcher != null) {
                    dispatcher.onBluetoothDisabled();
                }
            }
        }
    };

}
