/*
 * Runs a repeating Bluetooth scan cycle on a background thread: start a scan, sleep for the scan
 * duration, stop it, record the scan time, then rest before looping. A second thread polls a
 * restart flag every 100 ms; when restartScanning() sets it, that thread interrupts the schedule
 * thread and starts a fresh one. prepare() starts both threads and a handler thread that turns
 * each scanned device into a ScanRecord for the listener, and release() clears the flags,
 * interrupts both threads until they die and stops scanning. Timings come from the settings store
 * and are reloaded whenever the settings change.
 */
package com.valtenor.sdk;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.valtenor.sdk.LogHelper.Logger;

import java.util.Date;

/**
 * Used for Bluetooth scanning.
 * <p>
 * Will scan for Bluetooth devices for a set scan duration, followed by a wait interval in a
 * fixed cycle until a stop is requested.
 * <br>
 * Also listens for the settings changed event that calls loadSettings() to ensure that scheduler uses the latest values set
 * for scan duration and scan interval.
 */
abstract class BleScheduledScanner extends AbstractBeaconScanner implements SdkConfigurator.ConfigListener {
    private static final String TAG = "ValteNorBLEScheduledScanner";
    /**
     * Static, so every instance shares these thread references; prepare() starts a thread only
     * while its reference is null.
     */
    protected static volatile Thread scanScheduleThread;
    protected static volatile Thread scanRestartThread;
    protected Handler handler2;
    /**
     * When true, the timing getters choose durations from applicationState instead of always using
     * the configured values.
     */
    boolean adaptiveTiming = true;
    /**
     * Initial values only; the constructor's loadSettings() call overwrites both.
     */
    long scanIntervalMillis = 1400;
    long scanDurationMillis = 6000;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Controls the main loop that process scan requests, and sleeps based on when scan requests begin/end
     */
    private Runnable scheduleRunnable = new Runnable() {
        @Override
        public void run() {
            while (isScheduleRunning()) {
                cancelAlarm();
                // Without location authorization no scan is attempted; the loop idles for one scan
                // duration and checks again.
                if (!ServiceRegistry.getInstance().getLocationClient().isAuthorized()) {
                    releaseWakeLock();
                    try {
                        Thread.sleep(getScanDurationMillis()); //sleep for the allotted spot in the time cycle
                    } catch (InterruptedException e) {
                        Logger.trace(TAG, "location manager disabled sleep interrupted");
                        setScheduleRunning(false);
                        return;
                    }
                    Logger.info(TAG, "location service disabled");
                    continue;
                }
                // A scan that fails to start is retried after one scan duration instead of
                // busy-looping.
                if (!startScanning()) {
                    releaseWakeLock();
                    try {
                        Thread.sleep(getScanDurationMillis()); //sleep for the allotted spot in the time cycle
                    } catch (InterruptedException e) {
                        Logger.trace(TAG, "did not start BLE scan sleep interrupted");
                        setScheduleRunning(false);
                        return;
                    }
                    continue;
                }
                try {
                    Thread.sleep(getScanDurationMillis());
                } catch (InterruptedException e) {
                    // Interrupted mid-scan, so the scan is stopped and its time recorded before
                    // exiting, leaving no scan running.
                    Logger.trace(TAG, "Scan sleep interrupted");
                    stopScanning();
                    setLastScanTime(System.currentTimeMillis());
                    setScheduleRunning(false);
                    releaseWakeLock();
                    return;
                }

                if (!stopScanning()) {
                    releaseWakeLock();
                    try {
                        Thread.sleep(getScanDurationMillis()); //sleep for the allotted spot in the time cycle
                    } catch (InterruptedException e) {
                        Logger.trace(TAG, "did not stop BLE scan sleep interrupted");
                        setScheduleRunning(false);
                        return;
                    }
                    continue;
                }

                // Stamped only after a successful stop, so failed cycles don't update the last
                // scan time.
                setLastScanTime(System.currentTimeMillis());

                if (ServiceRegistry.getInstance().getLocationClient().isAuthorized()) {
                    if (isScreenOff()) { //do not schedule another scan while screen is on
                        scheduleAlarm();
                    }

                    releaseWakeLock();

                    try {
                        Thread.sleep(getScanIntervalMillis()); //sleep for the alloted rest difference in the time cycle
                    } catch (InterruptedException e) {
                        Logger.trace(TAG, "Time between scans sleep interrupted");
                        setScheduleRunning(false);
                        return;
                    }
                } else {
                    releaseWakeLock();
                }
            }
            releaseWakeLock();
            cancelAlarm();
            Logger.trace(TAG, "mScanScheduleProcessor finished");
        }
    };
    /**
     * Controls the backup loop that is used to monitor and correct Bluetooth failures
     */
    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            while (isRestartRunning()) {
                if (isRestartRequested()) {
                    // Clearing the running flag first makes the old loop exit at its next check,
                    // even if the interrupt lands outside a sleep.
                    setScheduleRunning(false);
                    restartScanScheduleThread();
                    // Cleared only after the replacement thread has started.
                    setRestartRequested(false);
                }

                try {
                    Thread.sleep(100);// sleep state to minimize cpu usage
                } catch (InterruptedException e) {
                    Logger.trace(TAG, "mScanScheduleRestartProcessor interrupted");
                    setRestartRequested(false);
                    break;
                }
            }
            Logger.trace(TAG, "mScanScheduleRestartProcessor finished");
        }
    };

    /**
     * Volatile so each polling loop sees changes made by other threads.
     */
    private volatile Boolean restartRequested = false;
    private volatile Boolean scheduleRunning = false;
    private volatile Boolean restartRunning = false;

    public BleScheduledScanner(EventDispatcher scanListener) {
        super(scanListener);

        // Settings are loaded before the listener is registered, so the fields hold stored values
        // before any change event arrives.
        loadSettings();
        ServiceRegistry.getInstance().getSettingsStore().addListener(this);
    }

    /**
     * Blocks the calling thread, interrupting the old schedule thread every 10 ms until it dies,
     * then sets the running flag and starts a new one. An interrupt on the caller during the 10 ms
     * sleep is logged and the wait continues.
     */
    private void restartScanScheduleThread() {
        try {
            while (scanScheduleThread != null && scanScheduleThread.isAlive()) {
                try {
                    Logger.trace(TAG, "Interrupting scan schedule thread");
                    scanScheduleThread.interrupt();
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Logger.error(TAG, "mScanScheduleRestartProcessor interrupted");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            scanScheduleThread = null;
            if (scanScheduleThread == null) {
                setScheduleRunning(true);
                Logger.debug(TAG, "Restart new scan schedule thread");
                scanScheduleThread = new Thread(scheduleRunnable, "ScanScheduleQueueProcessor");
                scanScheduleThread.setPriority(Thread.MIN_PRIORITY);// try to use minimum
                scanScheduleThread.start();
            } else {
                releaseWakeLock();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases repeatedly until the lock reports not held, so a reference-counted lock acquired
     * more than once is fully freed.
     */
    protected void releaseWakeLock() {
        if (wakeLock != null) {
            while (wakeLock.isHeld()) {
                wakeLock.release();
                Logger.trace(TAG, "wake lock released.");
            }
        }
    }

    /**
     * With adaptive timing, states 1 and 2 use the configured duration and every other state scans
     * for 3000 ms. Example: state 3 scans 3000 ms, then getScanIntervalMillis() rests 9800 ms.
     */
    protected long getScanDurationMillis() {
        synchronized (applicationState) {
            if (adaptiveTiming == false)
                return scanDurationMillis;

            switch (applicationState) {
                case 1:
                case 2:
                    return scanDurationMillis;
            }

            return 3000;
        }
    }

    /**
     * With adaptive timing, states 1 and 2 use the configured interval, states 3 and 4 rest 9800
     * ms, and any other state rests 29400 ms.
     */
    protected long getScanIntervalMillis() {
        synchronized (applicationState) {
            if (adaptiveTiming == false)
                return scanIntervalMillis;

            switch (applicationState) {
                case 1:
                case 2:
                    return scanIntervalMillis;
                case 3:
                case 4:
                    return 9800;
            }

            return 29400;
        }
    }

    protected void setRestartRequested(boolean newRequest) {
        synchronized (restartRequested) {
            restartRequested = newRequest;
        }
    }

    protected void setScheduleRunning(boolean newState) {
        synchronized (scheduleRunning) {
            scheduleRunning = newState;
        }
    }

    protected void setRestartRunning(boolean newState) {
        synchronized (restartRunning) {
            restartRunning = newState;
        }
    }

    @Override
    public void release() {
        try {
            if (isActive()) {
                Logger.warn(TAG, "stopScanning");
                unregisterReceivers();

                if (handlerThread != null) {
                    // quitSafely lets messages already due, such as pending ScanRecord posts, run
                    // before the looper ends.
                    handlerThread.quitSafely();

                    handlerThread.interrupt();
                    handlerThread = null;
                    handler2 = null;
                }

                // All flags are cleared before interrupting, so each loop exits even when an
                // interrupt arrives between its sleeps.
                setScheduleRunning(false);
                setRestartRunning(false);
                setRestartRequested(false);

                // The restart thread is stopped first so it can't start a replacement schedule
                // thread while the current one is being stopped.
                while (scanRestartThread != null && scanRestartThread.isAlive()) {
                    try {
                        scanRestartThread.interrupt();
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
                scanRestartThread = null;

                while (scanScheduleThread != null && scanScheduleThread.isAlive()) {
                    try {
                        scanScheduleThread.interrupt();
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
                scanScheduleThread = null;

                // Runs after both threads are gone, so no loop can start a new scan after this
                // stop.
                stopScanning();

                // Zero resets the recorded last scan time.
                setLastScanTime(((long) 0));
                cancelAlarm();
                cancelStateTimer();

                setActive(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reset() {
        Logger.trace(TAG, "forceRestartScanning");

        acquireWakeLock();
        setRestartRequested(false);
        restartScanScheduleThread();
    }

    @Override
    protected void restartScanning() {
        Logger.trace(TAG, "restartScanning");
        setRestartRequested(true);
    }

    /**
     * Returns if another thread has requested a restart of the Scan Schedule thread
     *
     * @return True if another thread has requested a restart of the Scan Schedule thread
     */
    protected boolean isRestartRequested() {
        synchronized (restartRequested) {
            return restartRequested;
        }
    }

    protected boolean isScheduleRunning() {
        synchronized (scheduleRunning) {
            return scheduleRunning;
        }
    }

    @Override
    public void onConfigChanged() {
        loadSettings();
    }

    protected abstract boolean stopScanning();

    protected boolean isRestartRunning() {
        synchronized (restartRunning) {
            return restartRunning;
        }
    }

    /**
     * Above API 23 the fallback values passed to the settings getters are 1400 ms rest and 6000 ms
     * scan; otherwise 700 and 3000.
     */
    public void loadSettings() {
        adaptiveTiming = ServiceRegistry.getInstance().getSettingsStore().isEnergySaverScanStrategy();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            this.scanIntervalMillis = ServiceRegistry.getInstance().getSettingsStore().getTimeBetweenScansHighFrequency(1400);
            this.scanDurationMillis = ServiceRegistry.getInstance().getSettingsStore().getScanTime(6000);
        } else {
            this.scanIntervalMillis = ServiceRegistry.getInstance().getSettingsStore().getTimeBetweenScansHighFrequency(700);
            this.scanDurationMillis = ServiceRegistry.getInstance().getSettingsStore().getScanTime(3000);
        }
        Logger.warn(TAG, "scan time: %s on %s off in foreground", this.scanDurationMillis, this.scanIntervalMillis);
    }

    /**
     * The partial wake lock is created lazily once powerManager is available and acquired only
     * when not already held, so this adds at most one hold.
     */
    protected void acquireWakeLock() {
        if (wakeLock == null && (powerManager != null)) {
            Logger.trace(TAG, "mPowerManager is not null");
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }

        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
            Logger.trace(TAG, "wake lock acquired!");
        }
    }

    protected abstract boolean startScanning();

    @Override
    public void onDeviceScanned(final String address, final String name, final int rssi, final byte[] scanRecord) {
        if (handler2 != null && handler2.getLooper() != null && handler2.getLooper().getThread() != null && handler2.getLooper().getThread().isAlive()) {
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    ScanRecord record = new ScanRecord(getScanId(), new Date(), address, name, rssi, scanRecord);
                    if (scanListener != null)
                        scanListener.onScanRecord(record);
                }
            });
        }
    }


    @Override
    public void prepare() {
        if (ServiceRegistry.getInstance().getSettingsStore().isUseApi() && ValteNorSDK.getAppTokenVerificationStatus() != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
            Logger.warn(TAG, "sdk is using api and app token is not verified.");
            return;
        }

        if (!isActive()) {
            Logger.warn(TAG, "startScanning");
            registerReceivers();
            if (handlerThread == null) {
                handlerThread = new HandlerThread("ValtenorBLEScannerHandlerThread");
                handlerThread.start();
                handler2 = new Handler(handlerThread.getLooper());
            }
            if (scanScheduleThread == null) {
                setScheduleRunning(true);
                Logger.debug(TAG, "Starting new scan schedule thread");
                scanScheduleThread = new Thread(scheduleRunnable, "ScanScheduleQueueProcessor");
                scanScheduleThread.setPriority(Thread.MIN_PRIORITY); // try to use minimum
                scanScheduleThread.start();
            }

            if (scanRestartThread == null) {
                setRestartRunning(true);
                Logger.debug(TAG, "Starting new scan restart schedule thread");
                scanRestartThread = new Thread(restartRunnable, "ScanScheduleRestartProcessor");
                scanRestartThread.setPriority(Thread.MIN_PRIORITY); // try to use minimum
                scanRestartThread.start();
            }
            setActive(true);
        }
    }
}
