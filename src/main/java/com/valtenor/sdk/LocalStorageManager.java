/*
 * Persists beacons, sites, beacon visits, events, event summaries, upload records and per-type
 * sync timestamps in a local SQLite database and reads them back into model objects. Each public
 * method gets a connection from openReadDatabase or openWriteDatabase, which return null while
 * storage is disabled or no helper exists; the method then does nothing or returns an empty or
 * null result. Otherwise it runs its work in one transaction and delegates to private mappers
 * whose cursor indices follow the static column arrays at the end. Beacons, sites and categories
 * reach their custom values through link tables.
 */
package com.valtenor.sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the tables of the local sqlite database.
 * Every public operation runs inside its own transaction.
 */
class LocalStorageManager implements SdkConfigurator.ConfigListener {

    // uses DatabaseHelper to open/manage the sqlite database
    private DatabaseHelper dbHelper;

    // Local Storage Manager's enabled status, taken from the SettingsStore
    private volatile Boolean enabled;


    /**
     * Reads the initial enabled flag and registers this object as a settings listener, so
     * onConfigChanged keeps the flag current from then on; no database connection is opened here.
     */
    public LocalStorageManager() {
        enabled = ServiceRegistry.getInstance().getSettingsStore().isUseLocalStorage();
        ServiceRegistry.getInstance().getSettingsStore().addListener(this);
    }

    /**
     * Opens the database of the starting service.
     */
    public void initialize(ValteNorSDKService service) {
        // The service argument is not consulted; the helper singleton is fetched so later calls
        // can open connections, and both open methods also fetch it lazily if this never ran.
        dbHelper = DatabaseHelper.getInstance();
    }

    /**
     * Returns whether the local storage manager is enabled.
     *
     * @return Boolean
     */
    public boolean isEnabled() {
        synchronized (enabled) {
            return enabled;
        }
    }

    /**
     * Saves beacon to local storage database.
     *
     * @param beacon    The beacon to be saved
     * @param proximityUuid Not used
     */
    public void replaceBeacon(BCBeaconInternal beacon, String proximityUuid) {
        // A null connection means storage is disabled or unavailable, and the replace is then
        // dropped without any error reaching the caller.
        SQLiteDatabase db = openWriteDatabase();
        if (db == null) {
            return;
        }

        // Delete and insert share one transaction, so if the insert throws, endTransaction runs
        // without setTransactionSuccessful and rolls back, leaving the previous beacon rows in
        // place.
        db.beginTransaction();
        try {
            // Old rows are removed first, including categories and custom value links, so
            // re-inserting the same beacon does not add a second set of category and link rows.
            deleteBeaconRows(beacon, db);
            insertBeacon(beacon, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops Beacon from local storage database.
     *
     * @param beacon    The beacon to drop from local storage
     */
    public void deleteBeacon(BCBeaconInternal beacon) {
        SQLiteDatabase db = openWriteDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            // Runs the same cascade as replaceBeacon without the re-insert: category custom values
            // and links, beacon categories, beacon custom value links, then the beacon row.
            deleteBeaconRows(beacon, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Saves Site to local storage database.
     *
     * @param site    The Site to be saved
     */
    public void replaceSite(BCSiteInternal site) {

        SQLiteDatabase db = openWriteDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            // Follows the beacon pattern: the site's link rows and site row are deleted, then
            // insertSite writes the site row and its custom values inside the same transaction.
            deleteSiteRows(site, db);
            insertSite(site, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops Site from local storage database.
     *
     * @param site    The Site info to drop from local storage
     */
    public void deleteSite(BCSiteInternal site) {

        SQLiteDatabase db = openWriteDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            deleteSiteRows(site, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Save multiple beacon visits in local storage.
     *
     * @param beaconVisits A list of BCBeaconVisit visits.
     */
    public void saveBeaconVisits(List<BCBeaconVisit> beaconVisits) {
        SQLiteDatabase db = openWriteDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            // All visits share one transaction, so an exception on any visit rolls back the whole
            // batch; each visit is inserted or updated by its beaconVisitID.
            for (BCBeaconVisit visit : beaconVisits) {
                saveBeaconVisitRow(visit, db);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Saves a  BCBeaconVisit to local storage.
     *
     * @param beaconVisit BCBeaconVisit to insert upsert.
     */
    public void saveBeaconVisit(BCBeaconVisit beaconVisit) {
        SQLiteDatabase db = openWriteDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            // The single-visit variant uses the same lookup-then-write step as the batch method,
            // keyed by beaconVisitID.
            saveBeaconVisitRow(beaconVisit, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Saves a BCEvent to local storage.
     *
     * @param event BCEvent to insert upsert.
     */
    public void saveEvent(BCEvent event) {
        SQLiteDatabase db = openWriteDatabase();
        if (db == null) {
            return;
        }

        // The connection is opened before this check; an event without an id is skipped because
        // upsertEvent matches existing rows by eventID.
        if (event == null || StringUtils.isBlank(event.getEventID())) {
            //Argument cannot be null.
            return;
        }

        db.beginTransaction();
        try {
            upsertEvent(event, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Save multiple events in local storage.
     *
     * @param events A list of BCEvent events.
     */
    public void saveEvents(List<BCEvent> events) {
        SQLiteDatabase db = openWriteDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            // Unlike saveEvent, entries are not checked here; an element that throws inside the
            // loop ends the transaction unmarked and rolls back every event in the batch.
            for (BCEvent event : events) {
                upsertEvent(event, db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Gets local BCEvent objects based on criteria from the specified where clause and whereArgs.
     *
     * @param where     The where syntax clause -- must use "?" for replacement parameters
     * @param whereArgs The values to be substituted-in for the "?" replacement parameters
     */
    public List<BCEvent> findEvents(String where, String[] whereArgs) {
        SQLiteDatabase db = openReadDatabase();
        if (db == null) {
            return new ArrayList<>();
        }

        List<BCEvent> results = new ArrayList<>();
        db.beginTransaction();
        try {
            // queryEvents builds one BCEvent per matching row; passing a null where clause selects
            // every row of the table.
            results = queryEvents(where, whereArgs, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return results;
    }

    /**
     * Gets local BCEventSummary object based on criteria from the specified where clause and whereArgs.
     *
     * @param where The where syntax clause -- must use "?" for replacement parameters
     * @param whereArgs The values to be substituted-in for the "?" replacement parameters
     * @return The BCEventSummary found using the given criteria, else null
     */
    public BCEventSummary findEventSummary(String where, String[] whereArgs) {
        SQLiteDatabase db = openReadDatabase();
        if (db == null) {
            return null;
        }

        BCEventSummary retValue = null;
        db.beginTransaction();
        try {
            // setTransactionSuccessful is called before the size check since nothing is written.
            // Exactly one match is required: zero matches, or two rows sharing the criteria, both
            // leave retValue null.
            List<BCEventSummary> results = queryEventSummaries(where, whereArgs, db);
            db.setTransactionSuccessful();
            if (results.size() == 1) {
                retValue = results.get(0);
            }
        } finally {
            db.endTransaction();
        }
        return retValue;
    }

    /**
     * Saves a BCEventSummary to local storage.
     *
     * @param eventSummary BCEventSummary to insert upsert.
     */
    public void saveEventSummary(BCEventSummary eventSummary) {
        SQLiteDatabase db = openWriteDatabase();
        if (db == null) {
            return;
        }

        // Summaries are keyed by eventIdentifier, so one with a blank identifier has nothing to
        // match on and is ignored.
        if (eventSummary == null || StringUtils.isBlank(eventSummary.getEventIdentifier())) {
            //Argument cannot be null.
            return;
        }

        db.beginTransaction();
        try {
            upsertEventSummary(eventSummary, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // / Save visit status in local storage.
    public void saveVisitStatus(UploadRecord visitStatus) {
        SQLiteDatabase db = openWriteDatabase();
        if (db == null) {
            return;
        }

        // The label is stored in the serialNumber column and is the key the upsert matches on, so
        // a record without a label is dropped.
        if (visitStatus == null || StringUtils.isBlank(visitStatus.getLabel())) {
            //Argument cannot be null.
            return;
        }

        db.beginTransaction();
        try {
            upsertVisitStatus(visitStatus, db);
            db.setTransactionSuccessful();
        } finally {
            // Any exception from endTransaction is swallowed here, so a failed commit or rollback
            // is not reported to the caller.
            try {
                db.endTransaction();
            } catch (Exception e) {
                // failures while ending the transaction are ignored
            }
        }
    }

    // / Gets local VisitStatus objects based on criteria from the specified where clause and whereArgs.
    // / The criteria must be set using "?" for the SQL parameters. The whereArgs array must contain
    // / values to plug into the corresponding parameter order in "?".
    public List<UploadRecord> findVisitStatuses(String where, String[] whereArgs) {
        SQLiteDatabase db = openReadDatabase();
        if (db == null) {
            return new ArrayList<>();
        }

        List<UploadRecord> results = new ArrayList<>();
        db.beginTransaction();
        try {
            // The where clause runs against BCVisitStatus, whose columns are serialNumber, status,
            // missesCounter and lastRangedAt rather than the UploadRecord property names, so
            // criteria must use these column names.
            results = queryVisitStatuses(where, whereArgs, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return results;
    }

    /**
     * Gets local BCBeaconVisit objects based on criteria from the specified where clause and whereArgs.
     * The criteria must be set using "?" for the SQL parameters. The whereArgs array must contain
     * values to plug into the corresponding parameter order in "?".
     *
     * @param where     The where syntax clause -- must use "?" for replacement parameters
     * @param whereArgs The values to be substituted-in for the "?" replacement parameters
     */
    public List<BCBeaconVisit> findBeaconVisits(String where, String[] whereArgs) {
        SQLiteDatabase db = openReadDatabase();
        if (db == null) {
            return new ArrayList<>();
        }

        List<BCBeaconVisit> results = new ArrayList<>();
        db.beginTransaction();
        try {
            // Column names in the where clause are those of BCBeaconVisit as listed in
            // beaconVisitColumns; rows are mapped in cursor order.
            results = queryBeaconVisits(where, whereArgs, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return results;
    }

    /**
     * Saves all cached timestamps for the specified cacheType to local storage.
     *
     * @param timestamps BeaconStates to convert into the cache table.
     * @param cacheType the cacheType (0 to 3) these states belong to.
     */
    public void saveCacheStates(Map<String, BeaconTimestamps> timestamps, int cacheType) {
        SQLiteDatabase db = openWriteDatabase();
        // A null map or a cacheType outside 0 to 3 is rejected before any write, so no transaction
        // is started.
        if (db == null || timestamps == null || cacheType > 3 || cacheType < 0) {
            //Argument cannot be null.
            return;
        }

        db.beginTransaction();
        try {
            // Each map key becomes the cacheTypeKey column; the cacheType column is added
            // afterward because cacheStateToValues has no type parameter.
            for (String proximityUuid : timestamps.keySet()) {
                BeaconTimestamps time = timestamps.get(proximityUuid);
                ContentValues values = cacheStateToValues(proximityUuid, time);
                values.put("cacheType", cacheType);
                // replace issues INSERT OR REPLACE, so a row that conflicts with an existing one
                // on a table constraint overwrites it instead of failing.
                db.replace("BCCacheState", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes all cache table values for specified cacheType.
     *  @param cacheType the cacheType (0 to 3) to delete
     */
    public void deleteCacheState(int cacheType) {
        SQLiteDatabase db = openWriteDatabase();
        if (db == null || cacheType > 3 || cacheType < 0) {
            //Argument cannot be null.
            return;
        }

        db.beginTransaction();
        try {
            // Only rows of the given type are removed; rows of the other types stay.
            db.delete("BCCacheState", " cacheType = ?", new String[]{String.valueOf(cacheType)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Loads all cache states of one cacheType from local storage.
     *
     * @param cacheType the cacheType (0 to 3) these states belong to.
     * @return A populated Map of beaconStates.
     */
    public Map<String, BeaconTimestamps> loadCacheStates(int cacheType) {
        Map<String, BeaconTimestamps> beaconTimestamps = new HashMap<>();

        // The range check runs before the database is opened, so an invalid type returns an empty
        // map without touching storage.
        if (cacheType > 3 || cacheType < 0) {
            return beaconTimestamps;
        }

        SQLiteDatabase db = openReadDatabase();
        if (db == null) {
            return beaconTimestamps;
        }

        db.beginTransaction();
        try {
            Cursor c = db.query("BCCacheState", cacheStateColumns, "cacheType = ?", new String[]{String.valueOf(cacheType)}, null, null, null);
            // When the cursor is null the transaction ends without being marked successful; since
            // it only read, the empty map is still returned.
            if (c != null) {
                c.moveToFirst();

                while (c.isAfterLast() == false) {
                    BeaconTimestamps time = new BeaconTimestamps();
                    // readCacheState fills the timestamps and returns the cacheTypeKey from column
                    // 6; a row whose key is null is left out of the map.
                    String proximityUuid = readCacheState(time, c);
                    if (proximityUuid != null) {
                        beaconTimestamps.put(proximityUuid, time);
                    }
                    c.moveToNext();
                }
                c.close();
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }

        return beaconTimestamps;
    }

    /**
     * Deletes all VisitStatuses  records.
     */
    public void clearVisitStatus() {
        SQLiteDatabase db = openWriteDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            // A null where clause deletes every row in the table.
            db.delete("BCVisitStatus", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes all cache records.
     */
    public void clearCacheState() {
        SQLiteDatabase db = openWriteDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        try {
            db.delete("BCCacheState", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes old BCEvent Cache records.
     *
     * @param beganBefore Delete everything older than this
     * @param maxRows Maximum rows allowed. Will only be applied after old events deleted.
     */
    public void deleteOldEvents(Date beganBefore, int maxRows) {
        SQLiteDatabase db = openWriteDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            // First pass: only events that have both ended and been posted are eligible, and only
            // when beganAt, in epoch milliseconds, is before the cutoff; open or unposted events
            // stay whatever their age.
            db.delete("BCEvent", "beganAt < ? and endedAt is not null and lastPostedAt is not null",
                      new String[] {String.valueOf(beganBefore.getTime())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The cap runs in a second transaction after the age-based delete has committed; a maxRows
        // of 0 or less skips it entirely.
        if (maxRows > 0) {
            db.beginTransaction();
            try {
                // Example: maxRows 100 with 130 ended-and-posted rows left gives numRows 30, and
                // the subquery removes the 30 with the earliest beganAt; open or unposted rows are
                // neither counted nor deleted.
                int numRows = countRows("BCEvent", "endedAt is not null and lastPostedAt is not null", db);
                if (numRows > maxRows) {
                    numRows -= maxRows;
                    int numRowsDeleted = db.delete("BCEvent",
                                                   "eventID in (select eventID from BCEvent where endedAt is not null and lastPostedAt is not null order by beganAt asc limit ?)",
                                                   new String[] {String.valueOf(numRows)});
                    LogHelper.Logger.trace("BCLocalStorageManager", "BCEvent deleted %d rows", numRowsDeleted);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes old BCBeaconVisit Cache records.
     *
     * @param beganBefore Delete everything older than this
     * @param maxRows Maximum rows allowed. Will only be applied after old beacon visits deleted.
     */
    public void deleteOldBeaconVisits(Date beganBefore, int maxRows) {
        SQLiteDatabase db = openWriteDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
            // A visit qualifies for age-based removal only when it has ended, has been posted, and
            // was posted no earlier than its end time, so a visit last posted while still open
            // stays.
            db.delete("BCBeaconVisit",
                      "beganAt < ? and endedAt is not null and lastPostedAt is not null and lastPostedAt >= endedAt",
                      new String[] {String.valueOf(beganBefore.getTime())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (maxRows > 0) {
            db.beginTransaction();
            try {
                // The cap counts only visits posted strictly after they ended. Example: maxRows 50
                // with 80 such rows gives 30, and the 30 with the earliest beganAt are deleted.
                int numTooManyRows = countRows("BCBeaconVisit", "endedAt is not null and lastPostedAt is not null and lastPostedAt > endedAt", db);
                if (numTooManyRows > maxRows) {
                    numTooManyRows -= maxRows;
                    // The row limit is formatted into the SQL text as an integer with %d instead
                    // of being bound, so no where arguments are passed.
                    int numRowsDeleted = db.delete("BCBeaconVisit",
                                                   String.format("beaconVisitID in (select beaconVisitID from BCBeaconVisit where endedAt is not null and lastPostedAt is not null and lastPostedAt > endedAt order by beganAt asc limit %d)",
                                                                 numTooManyRows),
                                                   null);
                    LogHelper.Logger.trace("BCLocalStorageManager", "BCBeaconVisit deleted %d rows", numRowsDeleted);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Gets local BCBeacon object based on bluetoothAddress criteria.
     *
     * @param bluetoothAddress The bluetooth address to find the beacon by.
     * @return BCBeacon for the found beacon.
     */
    public BCBeaconInternal findBeaconByBluetoothAddress(String bluetoothAddress) {
        SQLiteDatabase db = openReadDatabase();
        if (db == null) {
            return null;
        }

        BCBeaconInternal beacon = null;
        db.beginTransaction();
        try {
            // The sync status is bound as its numeric value, so beacons marked unauthorized are
            // never returned; if several rows match, only the first becomes the result.
            beacon = queryBeacon("bluetoothAddress = ? and not syncStatus = ?", new String[]{bluetoothAddress, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())}, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return beacon;
    }

    /**
     * Gets a local BCBeacon object based on eddystone UID criteria.
     */
    public BCBeaconInternal findBeaconByEddystoneUid(String eddystoneUid) {
        SQLiteDatabase db = openReadDatabase();
        if (db == null) {
            return null;
        }

        BCBeaconInternal beacon = null;
        db.beginTransaction();
        try {
            // Same lookup as by bluetooth address but on the eddystoneUID column, which
            // insertBeacon fills only when the beacon has an Eddystone UID.
            beacon = queryBeacon("eddystoneUID = ? and not syncStatus = ?", new String[]{eddystoneUid, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())}, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return beacon;
    }

    /**
     * Gets local BCBeacon object based on iBeaconKey criteria.
     *
     * @param iBeaconPublicID The iBeaconPublicID to find beacon by.
     * @return Beacon for the found beacon.
     */
    public BCBeaconInternal findBeaconByIBeaconKey(String iBeaconPublicID) {
        SQLiteDatabase db = openReadDatabase();
        if (db == null) {
            return null;
        }

        BCBeaconInternal beacon = null;
        db.beginTransaction();
        try {
            // Matches the iBeaconKey column, written by insertBeacon from getIBeaconKey, again
            // excluding unauthorized rows.
            beacon = queryBeacon("iBeaconKey = ? and not syncStatus = ?", new String[]{iBeaconPublicID, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())}, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return beacon;
    }


    /**
     * Gets a local site object based on its id.
     *
     * @return BCSite for the found site.
     */
    public BCSiteInternal findSiteById(String siteId) {
        SQLiteDatabase db = openReadDatabase();
        if (db == null) {
            return null;
        }

        BCSiteInternal site = null;
        db.beginTransaction();
        try {
            // Sites reuse the beacon sync status values, and unauthorized sites are excluded the
            // same way as beacons.
            site = querySite("siteID = ? and not syncStatus = ?", new String[]{siteId, String.valueOf(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_UNAUTHORIZED.getValue())}, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return site;
    }

    /**
     * Refreshes the enabled status from the settings store.
     */
    @Override
    public void onConfigChanged() {
        // Re-reads the flag on every settings change; later open calls see the new value through
        // isEnabled, while an operation already holding a connection finishes normally.
        enabled = ServiceRegistry.getInstance().getSettingsStore().isUseLocalStorage();
    }

    // internal method that opens and returns a read only database connection
    private SQLiteDatabase openReadDatabase() {
        // Disabled storage returns null before any helper work, and every public method treats
        // that null as a silent no-op.
        if (!isEnabled()) {
            return null;
        }

        // The helper is fetched lazily when initialize was not called, but only once the service
        // context exists; without it the method returns null.
        if (dbHelper == null && ValteNorSDKService.getServiceContext() != null) {
            dbHelper = DatabaseHelper.getInstance();
        }

        if (dbHelper != null) {
            try {
                return dbHelper.getReadableDatabase();
            } catch (SQLiteDatabaseLockedException e) {
                // database was locked; invalidate it
                dbHelper.close();
                // After a lock the helper is closed and the singleton invalidated, and null is
                // returned so the caller skips its work instead of retrying.
                DatabaseHelper.invalidate();
            }
        }

        return null;
    }

    // internal method that opens and returns a writable database connection
    private SQLiteDatabase openWriteDatabase() {
        if (!isEnabled()) {
            return null;
        }

        if (dbHelper == null && ValteNorSDKService.getServiceContext() != null) {
            dbHelper = DatabaseHelper.getInstance();
        }

        if (dbHelper != null) {
            try {
                return dbHelper.getWritableDatabase();
            } catch (SQLiteDatabaseLockedException e) {
                // database was locked; reopen it
                dbHelper.close();
                // On a lock the write path closes the helper, fetches the instance again and
                // retries once; a lock exception from this second attempt propagates to the
                // caller.
                dbHelper = DatabaseHelper.getInstance();
                LogHelper.Logger.trace("BCLocalStorageManager", "reopen sqlite db.");
                return dbHelper.getWritableDatabase();
            }
        }

        return null;
    }

    /**
     * Shared by findBeaconVisits and saveBeaconVisitRow; each row is mapped by readBeaconVisit
     * using beaconVisitColumns positions. A null cursor yields null rather than an empty list.
     */
    private List<BCBeaconVisit> queryBeaconVisits(String criteria, String[] criteriaValues, SQLiteDatabase db) {
        List<BCBeaconVisit> beaconVisits = new ArrayList<>();
        Cursor c = db.query("BCBeaconVisit", beaconVisitColumns, criteria, criteriaValues, null, null, null);
        if (c == null) {
            return null;
        }
        // moveToFirst on an empty cursor leaves it after the last row, so the loop body never runs
        // and an empty list is returned.
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            BCBeaconVisit visit = readBeaconVisit(c);
            beaconVisits.add(visit);
            c.moveToNext();
        }
        c.close();

        return beaconVisits;
    }

    /**
     * Only the first matching row is used, with indices following siteColumns: for example index 4
     * is siteID and 9 to 11 hold JSON. Any exception, such as malformed JSON, makes the result
     * null, and the cursor is always closed.
     */
    private BCSiteInternal querySite(String criteria, String[] criteriaValues, SQLiteDatabase db) {
        Cursor c = null;
        BCSiteInternal site = null;
        try {
            c = db.query("BCSite", siteColumns, criteria, criteriaValues, null, null, null);
            if (c == null) {
                return null;
            }
            if (c.moveToFirst()) {
                site = new BCSiteInternal();
                site.setBeaconCount(c.getInt(0));
                if (!c.isNull(1)) {
                    site.setCreatedAt(new Date(c.getLong(1)));
                }
                if (!c.isNull(2)) {
                    site.setModifiedAt(new Date(c.getLong(2)));
                }
                if (!c.isNull(3)) {
                    site.setCachedAt(new Date(c.getLong(3)));
                }
                site.setSiteID(c.getString(4));
                if (!c.isNull(5)) {
                    site.setName(c.getString(5));
                }
                if (!c.isNull(6)) {
                    site.setTeamID(c.getString(6));
                }
                if (!c.isNull(7)) {
                    site.setNotes(c.getString(7));
                }
                if (!c.isNull(8)) {
                    site.setSyncedAt(new Date(c.getLong(8)));
                }
                if (!c.isNull(9)) {
                    String siteAccessJson = c.getString(9);
                    // JSON columns are decoded with the shared Gson instance; a null decode result
                    // leaves that part of the site unset.
                    BCSiteAccessType siteType = GsonProvider.getGson().fromJson(siteAccessJson, BCSiteAccessType.class);
                    if (siteType != null) {
                        site.setSiteAccessType(siteType);
                    }
                }

                if (!c.isNull(10)) {
                    String mapsJson = c.getString(10);
                    BCMap[] maps = GsonProvider.getGson().fromJson(mapsJson, BCMap[].class);
                    if (maps != null) {
                        site.setMaps(maps);
                    }
                }

                if (!c.isNull(11)) {
                    String addressJson = c.getString(11);
                    BCAddress address = GsonProvider.getGson().fromJson(addressJson, BCAddress.class);
                    if (address != null) {
                        site.setAddress(address);
                    }
                }
                // The status on the returned object is always RESTORED; the stored syncStatus only
                // serves to filter the query.
                site.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);
                // Custom values are resolved through the BCCustomValueSite link table on the same
                // connection, inside the caller's transaction.
                List<BCCustomValue> customValues = queryCustomValuesForSite(site.getSiteID(), db);
                site.setCustomValues(customValues.toArray(new BCCustomValue[customValues.size()]));
            }
        } catch (Exception e) {
            // a failed read yields no site
            site = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return site;
    }

    /**
     * Two-step lookup: link rows give customValueIDs in column 0, then queryCustomValue fetches
     * each one; an id with no BCCustomValue row is dropped from the list.
     */
    private List<BCCustomValue> queryCustomValuesForSite(String siteCriteria, SQLiteDatabase db) {
        List<BCCustomValue> customValues = new ArrayList<>();
        //get customvalueids from BCCustomValueSite
        Cursor c = db.query("BCCustomValueSite", customValueSiteColumns, "siteID = ?", new String[]{siteCriteria}, null, null, null);
        if (c == null) {
            return customValues;
        }
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            BCCustomValue customValue = queryCustomValue(c.getString(0), db);
            if (customValue != null) {
                customValues.add(customValue);
            }
            c.moveToNext();
        }
        c.close();
        return customValues;
    }

    /**
     * Returns the first row's id, key and value; a missing row or any exception yields null, which
     * every caller skips.
     */
    private BCCustomValue queryCustomValue(String customValueID, SQLiteDatabase db) {
        //get the custom value from BCCustomValue
        Cursor c = null;
        BCCustomValue customValue = null;
        try {
            c = db.query("BCCustomValue", customValueColumns, "customValueID = ?", new String[]{customValueID}, null, null, null);
            if (c == null) {
                return null;
            }
            if (c.moveToFirst()) {
                customValue = new BCCustomValue();
                customValue.setCustomValueID(c.getString(0));
                customValue.setKey(c.getString(1));
                customValue.setValue(c.getString(2));
            }
        } catch (Exception e) {
            // a failed read yields no custom value
            customValue = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return customValue;
    }

    /**
     * Stores the value row itself; the owner link is written separately by insertSiteCustomValue,
     * insertBeaconCustomValue or insertCategoryCustomValue.
     */
    private void insertCustomValue(BCCustomValue customValue, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("customValueID", customValue.getCustomValueID());
        values.put("key", customValue.getKey());
        values.put("value", customValue.getValue());
        db.insert("BCCustomValue", null, values);
    }

    private void insertSiteCustomValue(String siteId, BCCustomValue customValue, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("siteID", siteId);
        values.put("customValueID", customValue.getCustomValueID());
        db.insert("BCCustomValueSite", null, values);
    }

    /**
     * Null dates and optional strings are left out so their columns take the table default; dates
     * are stored as epoch milliseconds and sync status as its numeric value.
     */
    private void insertSite(BCSiteInternal site, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconCount", site.getBeaconCount());
        if (site.getCreatedAt() != null) {
            values.put("createdAt", site.getCreatedAt().getTime());
        }
        if (site.getModifiedAt() != null) {
            values.put("modifiedAt", site.getModifiedAt().getTime());
        }
        if (site.getCachedAt() != null) {
            values.put("cachedAt", site.getCachedAt().getTime());
        }
        values.put("siteID", site.getSiteID());
        values.put("name", site.getName());
        if (site.getTeamID() != null) {
            values.put("teamID", site.getTeamID());
        }
        if (site.getNotes() != null) {
            values.put("notes", site.getNotes());
        }
        if (site.getSyncedAt() != null) {
            values.put("syncedAt", site.getSyncedAt().getTime());
        }
        if (site.getSyncStatus() != null) {
            values.put("syncStatus", site.getSyncStatus().getValue());
        }

        if (site.getSiteAccessType() != null) {
            values.put("siteAccessTypeInJson", GsonProvider.getGson().toJson(site.getSiteAccessType()));
        }

        BCMap[] maps = site.getMaps();
        // An empty maps array is not stored, so querySite reads it back as not set rather than as
        // an empty array.
        if (maps != null && maps.length > 0) {
            values.put("mapsInJson", GsonProvider.getGson().toJson(maps));
        }

        if (site.getAddress() != null) {
            values.put("addressInJson", GsonProvider.getGson().toJson(site.getAddress()));
        }

        db.insert("BCSite", null, values);

        // For each custom value both the value row and the site link row are written, matching the
        // two-step read in queryCustomValuesForSite.
        for (BCCustomValue customValue : site.getCustomValues()) {
            insertCustomValue(customValue, db);
            insertSiteCustomValue(site.getSiteID(), customValue, db);
        }
    }

    /**
     * Category data goes first, then the beacon's custom value links, then the beacon row; the
     * beacon's own BCCustomValue rows are not touched here, only their links.
     */
    private void deleteBeaconRows(BCBeaconInternal beacon, SQLiteDatabase db) {
        // delete the beacon categories first, together with their custom values
        deleteBeaconCategories(beacon.getBeaconID(), db);
        db.delete("BCCustomValueBeacon", " beaconID = ?", new String[]{beacon.getBeaconID()});
        db.delete("BCBeacon", "beaconID = ?", new String[]{beacon.getBeaconID()});
    }

    /**
     * A blank id returns before any delete. Categories are loaded first because their ids are
     * needed to find each category's custom values and link rows.
     */
    private void deleteBeaconCategories(String beaconID, SQLiteDatabase db) {
        if (StringUtils.isBlank(beaconID)) {
            return;
        }
        List<BCCategory> categories = queryCategories(beaconID, db);
        for (BCCategory category : categories) {
            List<BCCustomValue> catCustomValues = queryCustomValuesForCategory(category.getCategoryID(), db);
            for (BCCustomValue catCustomValue : catCustomValues) {
                db.delete("BCCustomValue", "customValueID = ?", new String[]{catCustomValue.getCustomValueID()});
            }
            db.delete("BCCustomValueCategory", "categoryID = ?", new String[]{category.getCategoryID()});
        }

        db.delete("BCBeaconCategory", "beaconID = ?", new String[]{beaconID});
    }

    /**
     * Maps the first matching BCBeacon row with indices following beaconColumns. Nested objects
     * are built only when their columns hold values, categories and custom values come from
     * related tables, and any exception makes the result null with the cursor closed.
     */
    private BCBeaconInternal queryBeacon(String beaconCriteria, String[] criteriaValues, SQLiteDatabase db) {
        Cursor c = null;
        BCBeaconInternal beacon = null;
        try {
            c = db.query("BCBeacon", beaconColumns, beaconCriteria, criteriaValues, null, null, null);
            if (c == null) {
                return null;
            }
            if (c.moveToFirst()) {
                beacon = new BCBeaconInternal();
                beacon.setBeaconID(c.getString(0));
                beacon.setBluetoothAddress(c.getString(1));

                if (!c.isNull(3)) {
                    beacon.setMajor(c.getInt(3));
                }

                if (!c.isNull(4)) {
                    beacon.setMinor(c.getInt(4));
                }

                beacon.setProximityUUIDString(c.getString(5));
                beacon.setSiteID(c.getString(6));
                beacon.setSiteName(c.getString(7));
                beacon.setName(c.getString(8));
                beacon.setSerialNumber(c.getString(9));
                if (!c.isNull(10)) {
                    beacon.setSyncedAt(new Date(c.getLong(10)));
                }

                if (!c.isNull(11)) {
                    beacon.setMeasuredPowerAt1Meter(c.getInt(11));
                }

                beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);

                // A map point needs the map id at 12 and both coordinates at 13 and 14; if any one
                // is null no map point is set.
                if (!c.isNull(12) && !c.isNull(13) && !c.isNull(14)) {
                    BCPoint point = new BCPoint();
                    point.setX(c.getDouble(13));
                    point.setY(c.getDouble(14));
                    BCMapPoint mapPoint = new BCMapPoint();
                    mapPoint.setMapID(c.getString(12));
                    mapPoint.setPoint(point);
                    beacon.setMapPoint(mapPoint);
                }

                // Network access is rebuilt only when the ownership id at 15 and the role list at
                // 16 are present and the roles parse; begin and end dates at 17 and 18 are
                // optional.
                if (!c.isNull(15) && !c.isNull(16)) {
                    BCNetworkAccess networkAccess = new BCNetworkAccess();
                    BCNetworkAccessOwnerShip ownership = new BCNetworkAccessOwnerShip();
                    ownership.setId(c.getInt(15));
                    networkAccess.setOwnership(ownership);

                    String permittedRolesString = c.getString(16);
                    BCNetworkAccessRole[] permittedRoles = parseNetworkAccessRoles(permittedRolesString);
                    // Don't set network access if permittedRoles could not be constructed.
                    if (permittedRoles != null) {
                        networkAccess.setPermittedRoles(permittedRoles);

                        if (!c.isNull(17)) {
                            networkAccess.setBeginsAt(new Date(c.getLong(17)));
                        }
                        if (!c.isNull(18)) {
                            networkAccess.setEndsAt(new Date(c.getLong(18)));
                        }
                        beacon.setNetworkAccess(networkAccess);
                    }
                }

                // An Eddystone object is created when either the UID at 19 or the URL at 20 is
                // stored, carrying only the ones present.
                if (!c.isNull(19) || !c.isNull(20)) {
                    BCEddystone eddystone = new BCEddystone();
                    if (!c.isNull(19)) {
                        eddystone.setUid(c.getString(19));
                    }

                    if (!c.isNull(20)) {
                        eddystone.setURL(c.getString(20));
                    }

                    beacon.setEddystone(eddystone);
                }

                beacon.setSyncStatus(BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED);

                // queryCategories also loads each category's custom values, so the beacon comes
                // back with its full category tree.
                List<BCCategory> categories = queryCategories(beacon.getBeaconID(), db);
                beacon.setCategories(categories.toArray(new BCCategory[categories.size()]));

                List<BCCustomValue> customValues = queryCustomValuesForBeacon(beacon.getBeaconID(), db);
                beacon.setCustomValues(customValues.toArray(new BCCustomValue[customValues.size()]));
            }
        } catch (Exception e) {
            // a failed read yields no beacon
            beacon = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return beacon;
    }

    /**
     * Inverse of joinRoleIds. Example: "3,7" yields roles with ids 3 and 7; "3,x" fails on "x" and
     * yields null, as does "" because Integer.valueOf of an empty string fails. A string of only
     * commas splits to an empty array and also yields null.
     */
    private BCNetworkAccessRole[] parseNetworkAccessRoles(String permittedRolesString) {
        // Verify that all Role ID's are Integers
        String[] permittedRoleIdStringsArray = permittedRolesString.split(",");
        if (permittedRoleIdStringsArray.length <= 0) {
            return null;
        }

        BCNetworkAccessRole[] permittedRoles = new BCNetworkAccessRole[permittedRoleIdStringsArray.length];
        int index = 0;
        for (String permittedRoleIdString: permittedRoleIdStringsArray) {
            BCNetworkAccessRole role = new BCNetworkAccessRole();
            try {
                role.setId(Integer.valueOf(permittedRoleIdString));
            } catch (NumberFormatException e) {
                LogHelper.Logger.trace("BCLocalStorageManager", e.toString());
                return null;
            }
            permittedRoles[index++] = role;
        }
        return permittedRoles;
    }

    /**
     * Same two-step lookup as for sites but through BCCustomValueBeacon; ids with no BCCustomValue
     * row are dropped.
     */
    private List<BCCustomValue> queryCustomValuesForBeacon(String beaconCriteria, SQLiteDatabase db) {
        List<BCCustomValue> customValues = new ArrayList<>();
        //get customvalueids from BCCustomValueBeacon
        Cursor c = db.query("BCCustomValueBeacon", customValueBeaconColumns, "beaconID = ?", new String[]{beaconCriteria}, null, null, null);
        if (c == null) {
            return customValues;
        }
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            BCCustomValue customValue = queryCustomValue(c.getString(0), db);
            if (customValue != null) {
                customValues.add(customValue);
            }
            c.moveToNext();
        }
        c.close();
        return customValues;
    }

    /**
     * Flattens the beacon and its nested objects into columns that queryBeacon reads back by
     * position; dates are stored as epoch milliseconds and optional nested fields are left out
     * when null.
     */
    private void insertBeacon(BCBeaconInternal beacon, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconID", beacon.getBeaconID());
        values.put("bluetoothAddress", beacon.getBluetoothAddress());
        values.put("iBeaconKey", beacon.getIBeaconKey());
        values.put("major", beacon.getMajor());
        values.put("minor", beacon.getMinor());
        values.put("proximityUUIDString", beacon.getProximityUUIDString());
        values.put("siteID", beacon.getSiteID());
        values.put("siteName", beacon.getSiteName());
        values.put("name", beacon.getName());
        values.put("serialNumber", beacon.getSerialNumber());
        if (beacon.getSyncedAt() != null) {
            values.put("syncedAt", beacon.getSyncedAt().getTime());
        }
        if (beacon.getSyncStatus() != null) {
            values.put("syncStatus", beacon.getSyncStatus().getValue());
        }
        // The explicit measured power wins; otherwise the loudness object's value is used, and
        // when both are null the column is left out.
        if (beacon.getMeasuredPowerAt1Meter() != null) {
            values.put("measuredPowerAt1Meter", beacon.getMeasuredPowerAt1Meter());
        } else if (beacon.getBeaconLoudness() != null) {
            values.put("measuredPowerAt1Meter", beacon.getBeaconLoudness().getMeasuredPowerAt1Meter());
        }

        BCMapPoint mapPoint = beacon.getMapPoint();
        if (mapPoint != null) {
            values.put("mapID", mapPoint.getMapID());
            // The point is read without a check, so a map point handed in here must carry a
            // non-null point.
            values.put("mapPointX", mapPoint.getPoint().getX());
            values.put("mapPointY", mapPoint.getPoint().getY());
        }

        BCNetworkAccess networkAccess = beacon.getNetworkAccess();
        if (networkAccess != null) {
            if (networkAccess.getOwnerShip() != null) {
                values.put("networkAccessOwnershipID", networkAccess.getOwnerShip().getId());
            }

            if (networkAccess.getPermittedRoles() != null) {
                // Role ids are joined with commas, for example ids 3 and 7 become "3,7", which
                // parseNetworkAccessRoles splits apart on read.
                String permittedRoles = joinRoleIds(networkAccess.getPermittedRoles());
                values.put("networkAccessPermittedRoleIDs", permittedRoles);
            }

            if (networkAccess.getBeginsAt() != null) {
                values.put("networkAccessBeginsAt", networkAccess.getBeginsAt().getTime());
            }

            if (networkAccess.getEndsAt() != null) {
                values.put("networkAccessEndsAt", networkAccess.getEndsAt().getTime());
            }
        }

        BCEddystone eddystone = beacon.getEddystone();
        if(eddystone != null) {
            if(eddystone.getUid() != null) {
                values.put("eddystoneUID", eddystone.getUid());
            }

            if(eddystone.getURL() != null) {
                values.put("eddystoneURL", eddystone.getURL());
            }
        }

        db.insert("BCBeacon", null, values);

        // Categories are written after the beacon row, each with its own custom value rows and
        // category link rows.
        if (beacon.getCategories() != null) {
            for (BCCategory category : beacon.getCategories()) {
                insertCategory(beacon.getBeaconID(), category, db);
            }
        }

        if (beacon.getCustomValues() != null) {
            for (BCCustomValue customValue : beacon.getCustomValues()) {
                insertCustomValue(customValue, db);
                insertBeaconCustomValue(beacon.getBeaconID(), customValue, db);
            }
        }
    }

    /**
     * Produces ids separated by commas with no leading comma; an empty array gives an empty
     * string, which parseNetworkAccessRoles turns into null, so such network access is not
     * restored on read.
     */
    private String joinRoleIds(BCNetworkAccessRole[] roles) {
        StringBuilder builder = new StringBuilder();
        for (BCNetworkAccessRole role : roles) {
            if (builder.length() != 0) {
                builder.append(',');
            }
            builder.append(role.getId());
        }
        return builder.toString();
    }

    /**
     * Columns follow beaconCategoryColumns, so index 1 is categoryID and 2 is name; each
     * category's custom values are fetched while the outer cursor is still open.
     */
    private List<BCCategory> queryCategories(String beaconCriteria, SQLiteDatabase db) {
        List<BCCategory> categories = new ArrayList<>();
        Cursor c = db.query("BCBeaconCategory", beaconCategoryColumns, "beaconID = ?", new String[]{beaconCriteria}, null, null, null);
        if (c == null) {
            return categories;
        }
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            BCCategory category = new BCCategory();
            category.setCategoryID(c.getString(1));
            category.setName(c.getString(2));
            categories.add(category);

            List<BCCustomValue> customValues = queryCustomValuesForCategory(category.getCategoryID(), db);
            category.setCustomValues(customValues.toArray(new BCCustomValue[customValues.size()]));

            c.moveToNext();
        }
        c.close();
        return categories;
    }

    private List<BCCustomValue> queryCustomValuesForCategory(String categoryCriteria, SQLiteDatabase db) {
        List<BCCustomValue> customValues = new ArrayList<>();
        //get customvalueids from BCCustomValueCategory
        Cursor c = db.query("BCCustomValueCategory", customValueCategoryColumns, "categoryID = ?", new String[]{categoryCriteria}, null, null, null);
        if (c == null) {
            return customValues;
        }
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            BCCustomValue customValue = queryCustomValue(c.getString(0), db);
            if (customValue != null) {
                customValues.add(customValue);
            }
            c.moveToNext();
        }
        c.close();
        return customValues;
    }

    /**
     * Category custom values are inserted here too, which is why deleteBeaconCategories removes
     * their BCCustomValue rows along with the category links.
     */
    private void insertCategory(String beaconID, BCCategory category, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconID", beaconID);
        values.put("categoryID", category.getCategoryID());
        values.put("name", category.getName());
        db.insert("BCBeaconCategory", null, values);

        for (BCCustomValue customValue : category.getCustomValues()) {
            insertCustomValue(customValue, db);
            insertCategoryCustomValue(category.getCategoryID(), customValue, db);
        }
    }

    private void insertCategoryCustomValue(String categoryID, BCCustomValue customValue, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("categoryID", categoryID);
        values.put("customValueID", customValue.getCustomValueID());
        db.insert("BCCustomValueCategory", null, values);
    }

    /**
     * Values are built before the existence check. Exactly one existing row with the same
     * beaconVisitID is updated; any other count, including zero, takes the insert branch.
     */
    private void saveBeaconVisitRow(BCBeaconVisit beaconVisit, SQLiteDatabase db) {
        ContentValues values = visitToValues(beaconVisit, db);
        List<BCBeaconVisit> visits = queryBeaconVisits("beaconVisitID = ?", new String[]{beaconVisit.getBeaconVisitID()}, db);

        if (visits.size() == 1) {
            // found a beacon visit with the same id; update it
            db.update("BCBeaconVisit", values, "beaconVisitID = ?", new String[]{beaconVisit.getBeaconVisitID()});
        } else {
            // the beacon visit is new; insert it
            db.insert("BCBeaconVisit", null, values);
        }
    }

    /**
     * Same lookup-then-write as saveBeaconVisitRow, keyed by eventID; because eventToValues omits
     * null dates, an update leaves previously stored dates in place.
     */
    private void upsertEvent(BCEvent beaconEvent, SQLiteDatabase db) {
        ContentValues values = eventToValues(beaconEvent, db);
        List<BCEvent> events = queryEvents("eventID = ?", new String[]{beaconEvent.getEventID()}, db);

        if (events.size() == 1) {
            // found an event with the same id; update it
            db.update("BCEvent", values, "eventID = ?", new String[]{beaconEvent.getEventID()});
        } else {
            // the event is new; insert it
            db.insert("BCEvent", null, values);
        }
    }

    /**
     * Keyed by eventIdentifier; null first and last trigger dates are omitted, so an update keeps
     * the stored ones.
     */
    private void upsertEventSummary(BCEventSummary eventSummary, SQLiteDatabase db) {
        ContentValues values = eventSummaryToValues(eventSummary, db);
        List<BCEventSummary> events = queryEventSummaries("eventIdentifier = ?", new String[]{eventSummary.getEventIdentifier()}, db);

        if (events.size() == 1) {
            // found an eventSummary with the same id; update it
            db.update("BCEventSummary", values, "eventIdentifier = ?", new String[]{eventSummary.getEventIdentifier()});
        } else {
            // the eventSummary is new; insert it
            db.insert("BCEventSummary", null, values);
        }
    }

    // / Upsert a new VisitStatus status table to local storage.
    private void upsertVisitStatus(UploadRecord visitStatus, SQLiteDatabase db) {

        // Matching uses the serialNumber column, which visitStatusToValues fills with the label.
        ContentValues values = visitStatusToValues(visitStatus, db);
        List<UploadRecord> statusList = queryVisitStatuses("serialNumber = ?", new String[]{visitStatus.getLabel()}, db);

        if (statusList.size() == 1) {
            // found status record with the same label; update it
            db.update("BCVisitStatus", values, "serialNumber = ?", new String[]{visitStatus.getLabel()});
        } else {
            // the new record; insert it
            db.insert("BCVisitStatus", null, values);
        }
    }

    /**
     * Table and criteria are formatted straight into the SQL text with no bound arguments, so
     * callers pass fixed literal clauses only; a null cursor or empty result counts as zero.
     */
    private int countRows(String table, String criteria, SQLiteDatabase db) {
        Cursor c = db.rawQuery(String.format("select count(*) from %s where %s", table, criteria), null);
        if (c == null) {
            return 0;
        }
        int numrows = 0;
        if (c.moveToFirst()) {
            numrows = c.getInt(0);
        }
        c.close();
        return numrows;
    }

    private void insertBeaconCustomValue(String beaconID, BCCustomValue customValue, SQLiteDatabase db) {
        // insert into table BCCustomValueBeacon table

        ContentValues values = new ContentValues();
        values.put("beaconID", beaconID);
        values.put("customValueID", customValue.getCustomValueID());
        db.insert("BCCustomValueBeacon", null, values);
    }

    /**
     * beganAt is used without a check, so every visit must have a start date. Nullable dates are
     * written with putNull, so an update clears an earlier value rather than keeping it;
     * background flags are stored as 1 or 0.
     */
    private ContentValues visitToValues(BCBeaconVisit beaconVisit, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("beaconVisitID", beaconVisit.getBeaconVisitID());
        values.put("SDKVersion", beaconVisit.getSDKVersion());
        values.put("firmwareVersion", beaconVisit.getFirmwareVersion());
        values.put("proximityUUIDString", beaconVisit.getProximityUUIDString());
        values.put("bluetoothAddress", beaconVisit.getBluetoothAddress());
        values.put("major", beaconVisit.getMajor());
        values.put("minor", beaconVisit.getMinor());
        values.put("serialNumber", beaconVisit.getSerialNumber());
        values.put("siteID", beaconVisit.getSiteID());
        values.put("deviceUUID", beaconVisit.getDeviceUUID());
        values.put("sessionUUID", beaconVisit.getSessionUUID());
        values.put("beganAt", beaconVisit.getBeganAt().getTime());
        values.put("rssiWhenVisitBegan", beaconVisit.getRSSIWhenVisitBegan());
        if (beaconVisit.getEndedAt() == null) {
            values.putNull("endedAt");
        } else {
            values.put("endedAt", beaconVisit.getEndedAt().getTime());
        }
        values.put("rssiWhenVisitEnded", beaconVisit.getRSSIWhenVisitEnded());
        values.put("batteryLevel", beaconVisit.getBatteryLevel());
        values.put("latitude", beaconVisit.getLatitude());
        values.put("longitude", beaconVisit.getLongitude());
        if (beaconVisit.getDeviceWasClosestAt() == null) {
            values.putNull("deviceWasClosestAt");
        } else {
            values.put("deviceWasClosestAt", beaconVisit.getDeviceWasClosestAt().getTime());
        }
        values.put("cDist", beaconVisit.getCDist());
        values.put("rssiWhenDeviceWasClosest", beaconVisit.getRSSIWhenDeviceWasClosest());
        if (beaconVisit.getEnteredCProxAt() == null) {
            values.putNull("enteredCProxAt");
        } else {
            values.put("enteredCProxAt", beaconVisit.getEnteredCProxAt().getTime());
        }
        values.put("rssiWhenCProxEntered", beaconVisit.getRSSIWhenCProxEntered());
        if (beaconVisit.getExitedCProxAt() == null) {
            values.putNull("exitedCProxAt");
        } else {
            values.put("exitedCProxAt", beaconVisit.getExitedCProxAt().getTime());
        }
        values.put("rssiWhenCProxExited", beaconVisit.getRSSIWhenCProxExited());
        values.put("cProxID", beaconVisit.getCProxID());
        values.put("verificationStatusID", beaconVisit.getVerificationStatusID());
        if (beaconVisit.getLastRangedAt() != null) {
            values.put("lastRangedAt", beaconVisit.getLastRangedAt().getTime());
        } else {
            values.putNull("lastRangedAt");
        }
        if (beaconVisit.getLastPostedAt() == null) {
            values.putNull("lastPostedAt");
        } else {
            values.put("lastPostedAt", beaconVisit.getLastPostedAt().getTime());
        }
        values.put("beganInBackground", beaconVisit.getBeganInBackground() ? 1 : 0);
        values.put("endedInBackground", beaconVisit.getEndedInBackground() ? 1 : 0);
        values.put("version", beaconVisit.getVersion());
        values.put("beaconModeID", beaconVisit.getBeaconModeID());
        // currentlyVisiting is put as a boolean, and readBeaconVisit treats a stored 1 at column
        // 33 as true.
        values.put("currentlyVisiting", beaconVisit.isCurrentlyVisiting());
        return values;
    }

    /**
     * Only the site link rows and the site row are deleted; the BCCustomValue rows they pointed to
     * remain.
     */
    private void deleteSiteRows(BCSiteInternal site, SQLiteDatabase db) {
        db.delete("BCCustomValueSite", " siteID = ?", new String[]{site.getSiteID()});
        db.delete("BCSite", "siteID = ?", new String[]{site.getSiteID()});
    }

    /**
     * Indices follow cacheStateColumns: 0 to 4 are dates in epoch milliseconds, 5 is the count and
     * 6 is the key returned to the caller; null columns leave the timestamp's defaults.
     */
    private String readCacheState(BeaconTimestamps beaconTimestamp, Cursor c) {
        if (!c.isNull(0)) {
            beaconTimestamp.setAccessSyncedAt(new Date(c.getLong(0)));
        }

        if (!c.isNull(1)) {
            beaconTimestamp.setFullSyncedAt(new Date(c.getLong(1)));
        }

        if (!c.isNull(2)) {
            beaconTimestamp.setSyncedAt(new Date(c.getLong(2)));
        }

        if (!c.isNull(3)) {
            beaconTimestamp.setLastModifiedAt(new Date(c.getLong(3)));
        }

        if (!c.isNull(4)) {
            beaconTimestamp.setCheckedAt(new Date(c.getLong(4)));
        }

        if (!c.isNull(5)) {
            beaconTimestamp.setBeaconCount(c.getInt(5));
        }

        return c.getString(6);
    }

    /**
     * Carries the identifier, name and trigger count always, and adds only the trigger dates that
     * are non-null.
     */
    private ContentValues eventSummaryToValues(BCEventSummary beaconEventSummary, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("eventIdentifier", beaconEventSummary.getEventIdentifier());
        values.put("eventName", beaconEventSummary.getEventName());
        values.put("triggeredCount", beaconEventSummary.getTriggeredCount());
        if (beaconEventSummary.getFirstTriggeredAt() != null) {
            values.put("firstTriggeredAt", beaconEventSummary.getFirstTriggeredAt().getTime());
        }
        if (beaconEventSummary.getLastTriggeredAt() != null) {
            values.put("lastTriggeredAt", beaconEventSummary.getLastTriggeredAt().getTime());
        }
        return values;
    }

    /**
     * Null dates, background flags and posted time are omitted rather than written as NULL, so an
     * update keeps any value stored earlier; background flags become 1 or 0.
     */
    private ContentValues eventToValues(BCEvent beaconEvent, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("eventID", beaconEvent.getEventID());
        values.put("eventIdentifier", beaconEvent.getEventIdentifier());
        values.put("eventName", beaconEvent.getEventName());
        values.put("customDeviceIdentifier", beaconEvent.getCustomDeviceIdentifier());
        values.put("sessionUUID", beaconEvent.getSessionUUID());
        values.put("siteID", beaconEvent.getSiteID());
        values.put("siteName", beaconEvent.getSiteName());
        values.put("beaconID", beaconEvent.getBeaconID());
        values.put("beaconName", beaconEvent.getBeaconName());
        values.put("categoryID", beaconEvent.getCategoryID());
        values.put("categoryName", beaconEvent.getCategoryName());
        if (beaconEvent.getBeganAt() != null) {
            values.put("beganAt", beaconEvent.getBeganAt().getTime());
        }
        if (beaconEvent.getEndedAt() != null) {
            values.put("endedAt", beaconEvent.getEndedAt().getTime());
        }
        values.put("rssi", beaconEvent.getRSSI());
        values.put("accuracy", beaconEvent.getAccuracy());
        values.put("mapID", beaconEvent.getMapID());
        values.put("mapX", beaconEvent.getMapX());
        values.put("mapY", beaconEvent.getMapY());
        if (beaconEvent.getBeganInBackground() != null) {
            values.put("beganInBackground", beaconEvent.getBeganInBackground() ? 1 : 0);
        }
        if (beaconEvent.getEndedInBackground() != null) {
            values.put("endedInBackground", beaconEvent.getEndedInBackground() ? 1 : 0);
        }
        values.put("value1", beaconEvent.getValue1());
        values.put("value2", beaconEvent.getValue2());
        values.put("value3", beaconEvent.getValue3());
        if (beaconEvent.getLastPostedAt() != null) {
            values.put("lastPostedAt", beaconEvent.getLastPostedAt().getTime());
        }
        return values;
    }

    /**
     * Maps the record's properties onto the table's column names: label to serialNumber, priority
     * to status, retry count to missesCounter and timestamp to lastRangedAt.
     */
    private ContentValues visitStatusToValues(UploadRecord visitStatus, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("serialNumber", visitStatus.getLabel());
        values.put("status", visitStatus.getPriority());
        values.put("missesCounter", visitStatus.getRetryCount());
        if (visitStatus.getTimestamp() != null) {
            values.put("lastRangedAt", visitStatus.getTimestamp().getTime());
        }
        return values;
    }

    /**
     * Like the other list queries, a null cursor gives null and an empty cursor an empty list;
     * each row is mapped by readVisitStatus.
     */
    private List<UploadRecord> queryVisitStatuses(String criteria, String[] criteriaValues, SQLiteDatabase db) {
        List<UploadRecord> statusList = new ArrayList<>();
        Cursor c = db.query("BCVisitStatus", visitStatusColumns, criteria, criteriaValues, null, null, null);
        if (c == null) {
            return null;
        }
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            UploadRecord statusRecord = readVisitStatus(c);
            statusList.add(statusRecord);
            c.moveToNext();
        }
        c.close();

        return statusList;
    }

    /**
     * Used by findEvents and upsertEvent; each row is mapped by readEvent with eventColumns
     * positions, and a null cursor gives null.
     */
    private List<BCEvent> queryEvents(String criteria, String[] criteriaValues, SQLiteDatabase db) {
        List<BCEvent> events = new ArrayList<>();
        Cursor c = db.query("BCEvent", eventColumns, criteria, criteriaValues, null, null, null);
        if (c == null) {
            return null;
        }
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            BCEvent event = readEvent(c);
            events.add(event);
            c.moveToNext();
        }
        c.close();

        return events;
    }

    /**
     * Used by findEventSummary and upsertEventSummary; each row is mapped by readEventSummary with
     * eventSummaryColumns positions.
     */
    private List<BCEventSummary> queryEventSummaries(String criteria, String[] criteriaValues, SQLiteDatabase db) {
        List<BCEventSummary> events = new ArrayList<>();
        Cursor c = db.query("BCEventSummary", eventSummaryColumns, criteria, criteriaValues, null, null, null);
        if (c == null) {
            return null;
        }
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            BCEventSummary event = readEventSummary(c);
            events.add(event);
            c.moveToNext();
        }
        c.close();

        return events;
    }

    /**
     * The map key is stored as cacheTypeKey, each non-null timestamp in epoch milliseconds under
     * its column, and the beacon count always.
     */
    private ContentValues cacheStateToValues(String proximityUuid, BeaconTimestamps beaconTimeStamp) {
        ContentValues values = new ContentValues();
        values.put("cacheTypeKey", proximityUuid);

        if (beaconTimeStamp.getAccessSyncedAt() != null) {
            values.put("lastCompletedAccessSync", beaconTimeStamp.getAccessSyncedAt().getTime());
        }

        if (beaconTimeStamp.getFullSyncedAt() != null) {
            values.put("lastCompletedFullSync", beaconTimeStamp.getFullSyncedAt().getTime());
        }

        if (beaconTimeStamp.getSyncedAt() != null) {
            values.put("lastCompletedRefresh", beaconTimeStamp.getSyncedAt().getTime());
        }

        if (beaconTimeStamp.getLastModifiedAt() != null) {
            values.put("latestModifiedAt", beaconTimeStamp.getLastModifiedAt().getTime());
        }

        if (beaconTimeStamp.getCheckedAt() != null) {
            values.put("lastValidatedWithNoActionRequired", beaconTimeStamp.getCheckedAt().getTime());
        }

        values.put("objectCountAfterLastSync", beaconTimeStamp.getBeaconCount());

        return values;
    }

    /**
     * Column 0 is the label; a null status, counter or timestamp leaves the record's default for
     * that field.
     */
    private UploadRecord readVisitStatus(Cursor c) {
        UploadRecord status = new UploadRecord();
        status.setLabel(c.getString(0));
        if (!c.isNull(1)) {
            status.setPriority(c.getInt(1));
        }
        if (!c.isNull(2)) {
            status.setRetryCount(c.getInt(2));
        }
        if (!c.isNull(3)) {
            status.setTimestamp(new Date(c.getLong(3)));
        }
        return status;
    }

    /**
     * Indices follow beaconVisitColumns exactly; nullable numbers and dates are set only when
     * present, and a stored 1 becomes true for the background and currently-visiting flags.
     */
    private BCBeaconVisit readBeaconVisit(Cursor c) {
        BCBeaconVisit beaconVisit = new BCBeaconVisit();
        beaconVisit.setBeaconVisitID(c.getString(0));
        beaconVisit.setSDKVersion(c.getString(1));
        beaconVisit.setFirmwareVersion(c.getString(2));
        beaconVisit.setProximityUUIDString(c.getString(3));
        beaconVisit.setBluetoothAddress(c.getString(4));
        if (!c.isNull(5)) {
            beaconVisit.setMajor(c.getInt(5));
        }
        if (!c.isNull(6)) {
            beaconVisit.setMinor(c.getInt(6));
        }
        beaconVisit.setSerialNumber(c.getString(7));
        beaconVisit.setSiteID(c.getString(8));
        beaconVisit.setDeviceUUID(c.getString(9));
        beaconVisit.setSessionUUID(c.getString(10));
        if (!c.isNull(11)) {
            beaconVisit.setBeganAt(new Date(c.getLong(11)));
        }
        if (!c.isNull(12)) {
            beaconVisit.setRSSIWhenVisitBegan(c.getInt(12));
        }
        if (!c.isNull(13)) {
            beaconVisit.setEndedAt(new Date(c.getLong(13)));
        }
        if (!c.isNull(14)) {
            beaconVisit.setRSSIWhenVisitEnded(c.getInt(14));
        }
        if (!c.isNull(15)) {
            beaconVisit.setBatteryLevel(c.getInt(15));
        }
        if (!c.isNull(16)) {
            beaconVisit.setLatitude(c.getDouble(16));
        }
        if (!c.isNull(17)) {
            beaconVisit.setLongitude(c.getDouble(17));
        }
        if (!c.isNull(18)) {
            beaconVisit.setDeviceWasClosestAt(new Date(c.getLong(18)));
        }
        if (!c.isNull(19)) {
            beaconVisit.setCDist(c.getDouble(19));
        }
        if (!c.isNull(20)) {
            beaconVisit.setRSSIWhenDeviceWasClosest(c.getInt(20));
        }
        if (!c.isNull(21)) {
            beaconVisit.setEnteredCProxAt(new Date(c.getLong(21)));
        }
        if (!c.isNull(22)) {
            beaconVisit.setRSSIWhenCProxEntered(c.getInt(22));
        }
        if (!c.isNull(23)) {
            beaconVisit.setExitedCProxAt(new Date(c.getLong(23)));
        }
        if (!c.isNull(24)) {
            beaconVisit.setRSSIWhenCProxExited(c.getInt(24));
        }
        if (!c.isNull(25)) {
            beaconVisit.setCProxID(c.getInt(25));
        }
        if (!c.isNull(26)) {
            beaconVisit.setVerificationStatusID(c.getInt(26));
        }
        if (!c.isNull(27)) {
            beaconVisit.setLastRangedAt(new Date(c.getLong(27)));
        }
        if (!c.isNull(28)) {
            beaconVisit.setLastPostedAt(new Date(c.getLong(28)));
        }
        if (!c.isNull(29)) {
            beaconVisit.setBeganInBackground(c.getInt(29) == 1);
        }
        if (!c.isNull(30)) {
            beaconVisit.setEndedInBackground(c.getInt(30) == 1);
        }
        beaconVisit.setVersion(c.getString(31));
        if (!c.isNull(32)) {
            beaconVisit.setBeaconModeID(c.getInt(32));
        }
        if (!c.isNull(33)) {
            beaconVisit.setIsCurrentlyVisiting(c.getInt(33) == 1);
        }
        return beaconVisit;
    }

    /**
     * Indices follow eventColumns; string columns are copied even when null, while numbers, dates
     * and flags are set only when present.
     */
    private BCEvent readEvent(Cursor c) {
        BCEvent event = new BCEvent();
        event.setEventID(c.getString(0));
        event.setEventIdentifier(c.getString(1));
        event.setEventName(c.getString(2));
        event.setCustomDeviceIdentifier(c.getString(3));
        event.setSessionUUID(c.getString(4));
        event.setSiteID(c.getString(5));
        event.setSiteName(c.getString(6));
        event.setBeaconID(c.getString(7));
        event.setBeaconName(c.getString(8));
        event.setCategoryID(c.getString(9));
        event.setCategoryName(c.getString(10));
        if (!c.isNull(11)) {
            event.setBeganAt(new Date(c.getLong(11)));
        }
        if (!c.isNull(12)) {
            event.setEndedAt(new Date(c.getLong(12)));
        }
        if (!c.isNull(13)) {
            event.setRSSI(c.getInt(13));
        }
        if (!c.isNull(14)) {
            event.setAccuracy(c.getDouble(14));
        }
        event.setMapID(c.getString(15));
        if (!c.isNull(16)) {
            event.setMapX(c.getDouble(16));
        }
        if (!c.isNull(17)) {
            event.setMapY(c.getDouble(17));
        }
        if (!c.isNull(18)) {
            event.setBeganInBackground(c.getInt(18) == 1);
        }
        if (!c.isNull(19)) {
            event.setEndedInBackground(c.getInt(19) == 1);
        }
        event.setValue1(c.getString(20));
        event.setValue2(c.getString(21));
        event.setValue3(c.getString(22));
        if (!c.isNull(23)) {
            event.setLastPostedAt(new Date(c.getLong(23)));
        }
        return event;
    }

    /**
     * Indices follow eventSummaryColumns; the count and both dates are set only when their columns
     * are non-null.
     */
    private BCEventSummary readEventSummary(Cursor c) {
        BCEventSummary eventSummary = new BCEventSummary();
        eventSummary.setEventIdentifier(c.getString(0));
        eventSummary.setEventName(c.getString(1));
        if (!c.isNull(2)) {
            eventSummary.setTriggeredCount(c.getInt(2));
        }
        if (!c.isNull(3)) {
            eventSummary.setFirstTriggeredAt(new Date(c.getLong(3)));
        }
        if (!c.isNull(4)) {
            eventSummary.setLastTriggeredAt(new Date(c.getLong(4)));
        }
        return eventSummary;
    }

    /**
     * The order defines the cursor indices used by querySite, so reordering or inserting names
     * requires updating every index there.
     */
    private static String[] siteColumns = new String[]{"beaconCount", "createdAt", "modifiedAt", "cachedAt", "siteID", "name", "teamID", "notes", "syncedAt", "siteAccessTypeInJson", "mapsInJson", "addressInJson"};

    /**
     * queryBeacon reads these by position, from beaconID at 0 to eddystoneURL at 20, so the order
     * must stay in step with it.
     */
    private static String[] beaconColumns = new String[]{"beaconID", "bluetoothAddress", "iBeaconKey", "major", "minor", "proximityUUIDString", "siteID", "siteName", "name", "serialNumber", "syncedAt", "measuredPowerAt1Meter", "mapID", "mapPointX", "mapPointY", "networkAccessOwnershipID", "networkAccessPermittedRoleIDs", "networkAccessBeginsAt", "networkAccessEndsAt", "eddystoneUID", "eddystoneURL"};

    /**
     * readCacheState relies on this order, with the key last at index 6.
     */
    private static String[] cacheStateColumns = new String[]{"lastCompletedAccessSync", "lastCompletedFullSync", "lastCompletedRefresh", "latestModifiedAt", "lastValidatedWithNoActionRequired", "objectCountAfterLastSync", "cacheTypeKey"};

    private static String[] beaconCategoryColumns = new String[]{"beaconID", "categoryID", "name"};

    private static String[] customValueColumns = new String[]{"customValueID", "key", "value"};

    private static String[] customValueBeaconColumns = new String[]{"customValueID", "beaconID"};

    private static String[] customValueSiteColumns = new String[]{"customValueID", "siteID"};

    private static String[] customValueCategoryColumns = new String[]{"customValueID", "categoryID"};

    /**
     * readBeaconVisit reads all 34 columns by position, from beaconVisitID at 0 to
     * currentlyVisiting at 33.
     */
    private static String[] beaconVisitColumns = new String[]{"beaconVisitID", "SDKVersion", "firmwareVersion", "proximityUUIDString", "bluetoothAddress", "major", "minor", "serialNumber", "siteID", "deviceUUID", "sessionUUID", "beganAt", "rssiWhenVisitBegan", "endedAt", "rssiWhenVisitEnded", "batteryLevel", "latitude", "longitude", "deviceWasClosestAt", "cDist", "rssiWhenDeviceWasClosest", "enteredCProxAt", "rssiWhenCProxEntered", "exitedCProxAt", "rssiWhenCProxExited", "cProxID", "verificationStatusID", "lastRangedAt", "lastPostedAt", "beganInBackground", "endedInBackground", "version", "beaconModeID", "currentlyVisiting"};

    /**
     * readEvent reads all 24 columns by position, ending with lastPostedAt at 23.
     */
    private static String[] eventColumns = new String[]{"eventID", "eventIdentifier", "eventName", "customDeviceIdentifier", "sessionUUID", "siteID", "siteName", "beaconID", "beaconName", "categoryID", "categoryName", "beganAt", "endedAt", "rssi", "accuracy", "mapID", "mapX", "mapY", "beganInBackground", "endedInBackground", "value1", "value2", "value3", "lastPostedAt"};

    /**
     * readEventSummary reads these five columns by position; the trailing comma adds no element.
     */
    private static String[] eventSummaryColumns = new String[]{"eventIdentifier", "eventName", "triggeredCount", "firstTriggeredAt", "lastTriggeredAt",};

    /**
     * readVisitStatus reads these by position, with serialNumber holding the record's label.
     */
    private static String[] visitStatusColumns = new String[]{"serialNumber", "status", "missesCounter", "lastRangedAt"};
}
