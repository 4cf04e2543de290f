/*
 * Holds the times of the last access sync, full sync, sync, modification and check, plus a beacon
 * count, behind the instance lock. Every getter, setter and age test is synchronized, so reads and
 * writes from different threads are serialized. The four age tests compare a stored time with the
 * current clock, and each treats a time that was never set (null) as expired.
 */
package com.valtenor.sdk;

import java.util.Date;

class BeaconTimestamps {
    private Date accessSyncedAt;

    private Date fullSyncedAt;
    private Date syncedAt;
    private Date lastModifiedAt;
    private Date checkedAt;

    private int beaconCount;

    synchronized public Date getAccessSyncedAt() {
        return accessSyncedAt;
    }

    synchronized public Date getFullSyncedAt() {
        return fullSyncedAt;
    }

    synchronized public Date getSyncedAt() {
        return syncedAt;
    }

    synchronized public Date getLastModifiedAt() {
        return lastModifiedAt;
    }

    synchronized public Date getCheckedAt() {
        return checkedAt;
    }

    synchronized public int getBeaconCount() {
        return beaconCount;
    }

    synchronized public void setAccessSyncedAt(Date accessSyncedAt) {
        this.accessSyncedAt = accessSyncedAt;
    }

    synchronized public void setFullSyncedAt(Date fullSyncedAt) {
        this.fullSyncedAt = fullSyncedAt;
    }

    synchronized public void setSyncedAt(Date syncedAt) {
        this.syncedAt = syncedAt;
    }

    synchronized public void setLastModifiedAt(Date lastModifiedAt) {
        this.lastModifiedAt = lastModifiedAt;
    }

    synchronized public void setCheckedAt(Date checkedAt) {
        this.checkedAt = checkedAt;
    }

    synchronized public void setBeaconCount(int beaconCount) {
        this.beaconCount = beaconCount;
    }

    /**
     * True when no full sync is recorded or more than timeToExpireInMs has passed since it. For a
     * full sync 5000 ms ago, a limit of 4000 gives true, and a limit of 5000 gives false because
     * the test is strictly greater. If the clock is set back before the stored time, the age is
     * negative and the result is false.
     */
    public synchronized boolean isFullSyncOlderThan(long timeToExpireInMs) {
        return fullSyncedAt == null || ((System.currentTimeMillis() - fullSyncedAt.getTime()) > timeToExpireInMs);
    }

    /**
     * Same rule as isFullSyncOlderThan, applied in turn to syncedAt, checkedAt and accessSyncedAt
     * by the three tests that follow.
     */
    public synchronized boolean isSyncOlderThan(long timeToExpireInMs) {
        return syncedAt == null || ((System.currentTimeMillis() - syncedAt.getTime()) > timeToExpireInMs);
    }

    public synchronized boolean isCheckOlderThan(long timeToExpireInMs) {
        return checkedAt == null || ((System.currentTimeMillis() - checkedAt.getTime()) > timeToExpireInMs);
    }

    public synchronized boolean isAccessSyncOlderThan(long timeToExpireInMs) {
        return accessSyncedAt == null || ((System.currentTimeMillis() - accessSyncedAt.getTime()) > timeToExpireInMs);
    }

}
