package com.valtenor.sdk;

/** Sightings counted under one label, with their summed RSSI. */
class CountEntry {
    private String label;
    private int count;
    private long rssiSum;

    CountEntry() {
    }

    CountEntry(CountEntry other) {
        label = other.label;
        count = other.count;
        rssiSum = other.rssiSum;
    }

    void increment(String label, int rssi) {
        this.label = label;
        count++;
        rssiSum += rssi;
    }
}
