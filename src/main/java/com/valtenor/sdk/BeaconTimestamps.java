package com.valtenor.sdk;

import java.util.Date;

/**
 * Every accessor locks on the instance, so readers and the expiry checks never see a half-written
 * field. The Date objects are shared, not copied.
 */
class BeaconTimestamps {
    private Date lastScanTime;

    private Date lastSyncTime;
    private Date lastUpdateTime;
    private Date lastRefreshTime;
    private Date lastLoginTime;

    private int retryCount;

    synchronized public Date getLastScanTime() {
        return lastScanTime;
    }

    synchronized public Date getLastSyncTime() {
        return lastSyncTime;
    }

    synchronized public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    synchronized public Date getLastRefreshTime() {
        return lastRefreshTime;
    }

    synchronized public Date getLastLoginTime() {
        return lastLoginTime;
    }

    synchronized public int getRetryCount() {
        return retryCount;
    }

    synchronized public void setLastScanTime(Date lastScanTime) {
        this.lastScanTime = lastScanTime;
    }

    synchronized public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    synchronized public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    synchronized public void setLastRefreshTime(Date lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    synchronized public void setLastLoginTime(Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    synchronized public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public synchronized boolean isSyncExpired(long timeToExpireInMs) {
        // A missing time counts as expired. The comparison is strict: a sync exactly 10000 ms ago
        // with a 10000 ms limit is not expired.
        return lastSyncTime == null || ((System.currentTimeMillis() - lastSyncTime.getTime()) > timeToExpireInMs);
    }

    public synchronized boolean isUpdateExpired(long timeToExpireInMs) {
        return lastUpdateTime == null || ((System.currentTimeMillis() - lastUpdateTime.getTime()) > timeToExpireInMs);
    }

    public synchronized boolean isLoginExpired(long timeToExpireInMs) {
        return lastLoginTime == null || ((System.currentTimeMillis() - lastLoginTime.getTime()) > timeToExpireInMs);
    }

    public synchronized boolean isScanExpired(long timeToExpireInMs) {
        return lastScanTime == null || ((System.currentTimeMillis() - lastScanTime.getTime()) > timeToExpireInMs);
    }

}
