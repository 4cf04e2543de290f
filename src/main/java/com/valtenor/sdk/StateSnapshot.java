/*
 * Collects per-label CountEntry tallies for one snapshot with an id, a label and a creation time.
 * addCount creates an entry for a label on first use and then increments it. mergeFrom copies
 * another snapshot's entries in, replacing any with the same key. Both methods lock the entries
 * map itself.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class StateSnapshot {
    private String id;
    private String label;
    private Date timestamp;
    private Date createdAt;
    /**
     * The map is also the lock object; getEntries returns it live, so outside readers should lock
     * it as well.
     */
    private Map<String,CountEntry> entries = new HashMap<String,CountEntry>();

    public StateSnapshot(String id, String label, Date createdAt) {
        this.id = id;
        this.label = label;
        this.createdAt = createdAt;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Map<String, CountEntry> getEntries() {
        return entries;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void addCount(String label, int rssi) {
        synchronized (entries) {
            CountEntry entry = entries.get(label);
            if (entry == null) {
                entry = new CountEntry();
                entries.put(label,entry);
            }
            entry.increment(label, rssi);
        }
    }

    public void mergeFrom(StateSnapshot region) {
        // Copies are made under the other snapshot's lock and added under this one's, so the two
        // locks are never held together and two snapshots merging from each other cannot deadlock.
        // A null region adds nothing.
        Map<String, CountEntry> copies = new HashMap<String, CountEntry>();
        if (region != null) {
            Map<String, CountEntry> entries = region.getEntries();
            synchronized (entries) {
                for (String key : entries.keySet()) {
                    copies.put(key, new CountEntry(entries.get(key)));
                }
            }
        }
        synchronized (entries) {
            this.entries.putAll(copies);
        }
    }
}
