/*
 * start posts a repeating main-thread task that, while running, turns the sightings into a ranged
 * list for the listener, and stop ends the loop and forgets every sighting. onBeaconFound, keyed
 * by cache id, keeps the recent RSSI samples and the time each beacon was last heard.
 * extendBeaconTimeout and setBeaconTimeout bracket each radio rest, and the rest is added to every
 * last-heard time. rangeBeacons looks each id up in the cache, drops beacons that are missing or
 * timed out, and sets RSSI, distance and proximity on the beacons it returns.
 */
package com.valtenor.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ranger. Every second it reports the cached beacons heard within the timeout to the listener,
 * each with its RSSI (the mean of its last samples when smoothing is on), estimated distance and
 * proximity. Time the radio rests between scan cycles does not count toward a beacon's timeout.
 */
class BeaconScanner {
    private static final long RANGING_INTERVAL_MILLIS = 1000;
    private static final long BEACON_TIMEOUT_MILLIS = 10 * 1000;
    private static final int SAMPLE_COUNT = 5;
    /**
     * Used when the beacon has neither a stored nor an advertised measured power at one metre.
     */
    private static final int DEFAULT_MEASURED_POWER = -59;

    private final BeaconCacheManager cache;
    private final BeaconListener listener;
    /**
     * Concurrent so entries can be added while the ranging task iterates the map and removes
     * entries.
     */
    private final Map<String, Sighting> sightings = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean running;
    /**
     * Elapsed-realtime stamp of the last scan stop, or 0 while scanning; while it is nonzero,
     * rangeBeacons times nothing out.
     */
    private volatile long pausedAt;

    private static class Sighting {
        final LinkedList<Integer> samples = new LinkedList<>();
        long heardAt;
    }

    private final Runnable rangingTask = new Runnable() {
        @Override
        public void run() {
            // Checking running before reposting ends the loop at the first tick after stop, in
            // addition to removeCallbacks.
            if (running) {
                listener.onDidRangeBeacons(rangeBeacons(SystemClock.elapsedRealtime()));
                handler.postDelayed(this, RANGING_INTERVAL_MILLIS);
            }
        }
    };

    BeaconScanner(BeaconCacheManager cache, BeaconListener listener) {
        this.cache = cache;
        this.listener = listener;
    }

    void start() {
        // The guard keeps a second start from posting a second task, which would double the
        // reporting rate.
        if (!running) {
            running = true;
            handler.postDelayed(rangingTask, RANGING_INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(rangingTask);
        // With the sightings cleared, a restart reports nothing until beacons are heard again.
        sightings.clear();
    }

    /** A scan cycle started: the rest since the last cycle is added to every timeout. */
    void setBeaconTimeout(String scanId, long startedAt) {
        // Example: scanning stops at 20000 and restarts at 23000, so a beacon heard at 15000 moves
        // to 18000 and times out after 28000 instead of 25000. A start with no earlier stop, or
        // one stamped before the stop, shifts nothing.
        if (pausedAt > 0 && startedAt > pausedAt) {
            for (Sighting sighting : sightings.values()) {
                sighting.heardAt += startedAt - pausedAt;
            }
        }
        pausedAt = 0;
    }

    /** A scan cycle stopped; beacons keep their time until the next one starts. */
    void extendBeaconTimeout(String scanId, long stoppedAt) {
        pausedAt = stoppedAt;
    }

    void onBeaconFound(String scanId, String cacheId, int rssi) {
        Sighting sighting = sightings.get(cacheId);
        if (sighting == null) {
            sighting = new Sighting();
            sightings.put(cacheId, sighting);
        }
        // rangeBeacons locks the same sighting while it averages, so the sample list is never read
        // mid-update.
        synchronized (sighting) {
            sighting.samples.addLast(rssi);
            // A sliding window: the sixth sample pushes out the oldest.
            if (sighting.samples.size() > SAMPLE_COUNT) {
                sighting.samples.removeFirst();
            }
            sighting.heardAt = SystemClock.elapsedRealtime();
        }
    }

    private List<BCBeaconInternal> rangeBeacons(long now) {
        // Read on every tick, so a settings change takes effect at the next report.
        boolean smoothing = ServiceRegistry.getInstance().getSettingsStore().isUseRssiSmoothing();
        List<BCBeaconInternal> ranged = new ArrayList<>();
        for (Iterator<Map.Entry<String, Sighting>> it = sightings.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Sighting> entry = it.next();
            Sighting sighting = entry.getValue();
            BCBeaconInternal beacon = cache.getBeaconById(entry.getKey());
            // Example: at now 30000, a beacon heard at 19500 is 10500 ms old, over the 10000
            // limit, and is removed; during a rest, only a cache miss removes a sighting.
            if (beacon == null || (pausedAt == 0 && now - sighting.heardAt > BEACON_TIMEOUT_MILLIS)) {
                it.remove();
                continue;
            }
            int rssi;
            synchronized (sighting) {
                long sum = 0;
                for (int sample : sighting.samples) {
                    sum += sample;
                }
                // Example: samples -70, -72 and -75 sum to -217, a mean of -72.33 that rounds to
                // -72; without smoothing, the latest sample, -75, is used.
                rssi = smoothing ? Math.round((float) sum / sighting.samples.size()) : sighting.samples.getLast();
            }
            // The stored calibration takes precedence over the value parsed from advertising data.
            Integer measuredPower = beacon.getMeasuredPowerAt1Meter();
            if (measuredPower == null) {
                measuredPower = beacon.getMeasuredPowerAt1MeterFromAdData();
            }
            double accuracy = BeaconUtils.rssiToDistance(rssi, measuredPower != null ? measuredPower : DEFAULT_MEASURED_POWER);
            beacon.setRSSI(rssi);
            beacon.setAccuracy(accuracy);
            beacon.setProximity(BeaconUtils.toProximity(accuracy));
            ranged.add(beacon);
        }
        return ranged;
    }
}
