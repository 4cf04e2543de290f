/*
 * Keeps one process-wide SQLiteOpenHelper for the SDK's local SQLite store, created lazily from
 * the service context and replaced on request. getInstance hands out the shared helper, first
 * closing and dropping it when invalidate has set the reset flag, so the following call opens a
 * fresh one. When the framework first creates the file, onCreate builds every table in one
 * transaction. Any change of DATABASE_VERSION_CODE, up or down, drops all tables and recreates
 * them empty, so stored rows do not survive a version change. Both static fields are only touched
 * inside synchronized static methods, which share the class lock.
 */
package com.valtenor.sdk;

import com.valtenor.sdk.LogHelper.Logger;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared helper; null until a service context exists, and set back to null after an
     * invalidation is consumed.
     */
    private static DatabaseHelper instance;

    /**
     * Set by invalidate and consumed by the next getInstance, so the close runs on the thread that
     * next asks for the helper, not on the one that invalidated it.
     */
    private static boolean resetRequested;

    private DatabaseHelper(Context context) {
        // Only called from getInstance right after the service context was checked non-null, so
        // the helper it builds uses the package-prefixed file name.
        super(context, databaseFileName(), null, DATABASE_VERSION_CODE);
    }

    /**
     * Returns null when no helper exists and the service context is not yet set, so callers must
     * handle null. Synchronized so the reset check, close and creation happen as one step for
     * concurrent callers.
     */
    public static synchronized DatabaseHelper getInstance() {

        // The flag is cleared before closing, and any exception from close is swallowed, so the
        // old reference is dropped either way and later calls do not retry the close.
        if (DatabaseHelper.resetRequested) {
            DatabaseHelper.resetRequested = false;
            if (instance != null) {
                try {
                    instance.close();
                    Logger.warn("BCSQLiteOpenHelper", "mSQLiteOpenHelper.close()");
                } catch (Exception e) {}
                Logger.warn("BCSQLiteOpenHelper", "mSQLiteOpenHelper = null");
                instance = null;
            }
        }

        // With no service context there is nothing to open, so a dropped helper stays null until
        // the context appears.
        if (instance == null && ValteNorSDKService.getServiceContext() != null) {
            instance = new DatabaseHelper(ValteNorSDKService.getServiceContext());
            Logger.warn("BCSQLiteOpenHelper", "mSQLiteOpenHelper new");
        }

        return instance;
    }

    /**
     * Only marks the helper for replacement; the current instance stays open and usable until the
     * next getInstance call closes it.
     */
    public static synchronized void invalidate() {
        resetRequested = true;
    }

    /**
     * Prefixing the package name gives each app its own file, e.g.
     * "com.example.app.valtenor.SQLite.db". Without a context the bare name is used, which is a
     * different file.
     */
    private static String databaseFileName() {
        if (ValteNorSDKService.getServiceContext() != null) {
            return String.format("%s.%s", ValteNorSDKService.getServiceContext().getPackageName(), DATABASE_NAME);
        } else {
            return DATABASE_NAME;
        }
    }

    /**
     * ************ 	CREATE TABLES 	******************
     */

    private void createBeaconCategoryTable(SQLiteDatabase a_sqlDatabase) {

        String l_sqlStatement;

        // No key or constraint, so the same beaconID and categoryID pair can be stored more than
        // once.
        l_sqlStatement =
                "CREATE TABLE BCBeaconCategory ( " +
                        "beaconID TEXT, " +
                        "categoryID TEXT, " +
                        "name TEXT " +
                        ");";
        // Runs inside the transaction opened by createAllTables; if it throws,
        // setTransactionSuccessful is skipped and every table created so far is rolled back.
        a_sqlDatabase.execSQL(l_sqlStatement);
    }

    private void createBeaconVisitTable(SQLiteDatabase a_sqlDatabase) {

        String l_sqlStatement;

        // Time columns such as beganAt, endedAt and lastRangedAt are INTEGER, and the background
        // flags are INTEGER too, since SQLite has no separate boolean type.
        l_sqlStatement =
                "CREATE TABLE BCBeaconVisit ( " +
                        "beaconVisitID TEXT, " +
                        "SDKVersion TEXT, " +
                        "firmwareVersion TEXT, " +
                        "proximityUUIDString TEXT, " +
                        "bluetoothAddress TEXT, " +
                        "major INTEGER, " +
                        "minor INTEGER, " +
                        "serialNumber TEXT, " +
                        "siteID TEXT, " +
                        "deviceUUID TEXT, " +
                        "sessionUUID TEXT, " +
                        "beganAt INTEGER, " +
                        "rssiWhenVisitBegan INTEGER, " +
                        "endedAt INTEGER, " +
                        "rssiWhenVisitEnded INTEGER, " +
                        "batteryLevel REAL, " +
                        "latitude REAL, " +
                        "longitude REAL, " +
                        "deviceWasClosestAt INTEGER, " +
                        "cDist REAL, "+
                        "rssiWhenDeviceWasClosest INTEGER, " +
                        "enteredCProxAt INTEGER, " +
                        "rssiWhenCProxEntered INTEGER, " +
                        "exitedCProxAt INTEGER, " +
                        "rssiWhenCProxExited INTEGER, " +
                        "cProxID INTEGER, " +
                        "verificationStatusID INTEGER, " +
                        "lastRangedAt INTEGER, " +
                        "lastPostedAt INTEGER, " +
                        "beganInBackground INTEGER, " +
                        "endedInBackground INTEGER, " +
                        "version INTEGER, " +
                        "beaconModeID INTEGER, " +
                        "currentlyVisiting INTEGER " +
                        ");";
        a_sqlDatabase.execSQL(l_sqlStatement);
    }


    private void createSiteTable(SQLiteDatabase a_sqlDatabase) {

        String l_sqlStatement;

        // The three columns ending in InJson are plain TEXT; this schema does not check their
        // content.
        l_sqlStatement =
                "CREATE TABLE BCSite ( " +
                        "beaconCount INTEGER, " +
                        "createdAt INTEGER, " +
                        "modifiedAt INTEGER, " +
                        "cachedAt INTEGER, " +
                        "siteID TEXT, " +
                        "name TEXT, " +
                        "teamID TEXT, " +
                        "notes TEXT, " +
                        "syncedAt INTEGER, " +
                        "syncStatus INTEGER, " +
                        "siteAccessTypeInJson TEXT, " +
                        "mapsInJson TEXT, " +
                        "addressInJson TEXT " +
                        ");";
        a_sqlDatabase.execSQL(l_sqlStatement);
    }

    private void createCustomValueTables(SQLiteDatabase a_sqlDatabase) {

        String l_sqlStatement;


        //BCCustomValue
        l_sqlStatement =
                "CREATE TABLE BCCustomValue ( " +
                        "customValueID TEXT, " +
                        "key TEXT, " +
                        "value TEXT " +
                        ");";
        a_sqlDatabase.execSQL(l_sqlStatement);

        //BCCustomValueBeacon
        l_sqlStatement =
                "CREATE TABLE BCCustomValueBeacon ( " +
                        "customValueID TEXT, " +
                        "beaconID TEXT " +
                        ");";
        a_sqlDatabase.execSQL(l_sqlStatement);

        //BCCustomValueCategory
        l_sqlStatement =
                "CREATE TABLE BCCustomValueCategory ( " +
                        "customValueID TEXT, " +
                        "categoryID TEXT " +
                        ");";
        a_sqlDatabase.execSQL(l_sqlStatement);

        //BCCustomValueSite
        l_sqlStatement =
                "CREATE TABLE BCCustomValueSite ( " +
                        "customValueID TEXT, " +
                        "siteID TEXT " +
                        ");";
        a_sqlDatabase.execSQL(l_sqlStatement);
    }

    private void createCacheStateTable(SQLiteDatabase a_sqlDatabase) {

        String l_sqlStatement;

        // The only table with a key: the composite primary key on cacheType and cacheTypeKey, both
        // NOT NULL, allows a single row per pair, so a plain insert of an existing pair fails.
        l_sqlStatement =
                "CREATE TABLE BCCacheState ( " +
                        "lastCompletedAccessSync INTEGER, " +
                        "lastCompletedFullSync INTEGER, " +
                        "lastCompletedRefresh INTEGER, " +
                        "latestModifiedAt INTEGER, " +
                        "lastValidatedWithNoActionRequired INTEGER, " +
                        "objectCountAfterLastSync INTEGER, " +
                        "cacheTypeKey TEXT NOT NULL, " +
                        "cacheType INTEGER NOT NULL, " +
                        "PRIMARY KEY(cacheType, cacheTypeKey) " +
                        ");";
        a_sqlDatabase.execSQL(l_sqlStatement);
    }

    private void createEventTable(SQLiteDatabase a_sqlDatabase) {

        String l_sqlStatement;

        // Each event row stores site, beacon and category names next to their IDs, so an event
        // carries its labels without reading other tables.
        l_sqlStatement =
                "CREATE TABLE BCEvent ( " +
                        "eventID TEXT, " +
                        "eventIdentifier TEXT," +
                        "eventName TEXT," +
                        "customDeviceIdentifier TEXT," +
                        "sessionUUID TEXT," +
                        "siteID TEXT," +
                        "siteName TEXT, " +
                        "beaconID TEXT, " +
                        "beaconName TEXT, " +
                        "categoryID TEXT ," +
                        "categoryName TEXT, " +
                        "beganAt INTEGER, " +
                        "endedAt INTEGER, " +
                        "rssi INTEGER, " +
                        "accuracy REAL, " +
                        "mapID TEXT, " +
                        "mapX REAL, " +
                        "mapY REAL, " +
                        "beganInBackground INTEGER, " +
                        "endedInBackground INTEGER, " +
                        "value1 TEXT, " +
                        "value2 TEXT, " +
                        "value3 TEXT, " +
                        "lastPostedAt INTEGER " +
                        ");";
        a_sqlDatabase.execSQL(l_sqlStatement);

    }

    private void createEventSummaryTable(SQLiteDatabase a_sqlDatabase) {

        String l_sqlStatement;

        // Holds a trigger count and first and last trigger times per event; the schema does not
        // stop two rows from sharing an eventIdentifier.
        l_sqlStatement =
                "CREATE TABLE BCEventSummary ( " +
                        "eventIdentifier TEXT, " +
                        "eventName TEXT, " +
                        "triggeredCount INTEGER, " +
                        "firstTriggeredAt INTEGER, " +
                        "lastTriggeredAt INTEGER " +
                        ");";
        a_sqlDatabase.execSQL(l_sqlStatement);
    }

    private void createVisitStatusTable(SQLiteDatabase a_sqlDatabase) {

        String l_sqlStatement;

        // Tracks status, a miss counter and the last ranging time per serial number; uniqueness of
        // serialNumber is not enforced here.
        l_sqlStatement =
                "CREATE TABLE BCVisitStatus ( " +
                        "serialNumber TEXT, " +
                        "status INTEGER, " +
                        "missesCounter INTEGER, " +
                        "lastRangedAt INTEGER " +
                        ");";


        a_sqlDatabase.execSQL(l_sqlStatement);
    }

    /**
     * ************ 	OVERRIDE	******************
     */

    @Override
    public void onCreate(SQLiteDatabase a_sqlDatabase) {
        // The framework calls this when the database file has no schema yet, on the first
        // getWritableDatabase or getReadableDatabase.
        createAllTables(a_sqlDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws, so overriding it with the same rebuild
        // lets a lower version code open a file written by a higher one.
        upgradeDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The rebuild ignores oldVersion and newVersion; for example moving from 15 to 16 drops
        // all twelve tables and recreates them empty.
        upgradeDatabase(db);
    }

    private void upgradeDatabase(SQLiteDatabase db) {
        Logger.trace("BCSQLiteOpenHelper", "upgradeBCDatabase");

        // IF EXISTS lets the drops succeed on files whose older schema lacks some tables. A table
        // added to createAllTables also needs a DROP here, or its CREATE TABLE fails because the
        // table still exists.
        db.beginTransaction();

        try {
            db.execSQL("DROP TABLE IF EXISTS BCBeacon;");
            db.execSQL("DROP TABLE IF EXISTS BCBeaconCategory;");
            db.execSQL("DROP TABLE IF EXISTS BCBeaconVisit;");
            db.execSQL("DROP TABLE IF EXISTS BCSite;");
            db.execSQL("DROP TABLE IF EXISTS BCCustomValue;");
            db.execSQL("DROP TABLE IF EXISTS BCCustomValueBeacon;");
            db.execSQL("DROP TABLE IF EXISTS BCCustomValueCategory;");
            db.execSQL("DROP TABLE IF EXISTS BCCustomValueSite;");
            db.execSQL("DROP TABLE IF EXISTS BCCacheState");
            db.execSQL("DROP TABLE IF EXISTS BCEvent");
            db.execSQL("DROP TABLE IF EXISTS BCEventSummary");
            db.execSQL("DROP TABLE IF EXISTS BCVisitStatus");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The drop and create transactions nest inside the one the framework opens around
        // onUpgrade and onDowngrade, so a failure in either step rolls back the version change
        // too.
        createAllTables(db);
    }

    private void createBeaconTable(SQLiteDatabase a_sqlDatabase) {

        String l_sqlStatement;

        // Holds iBeacon identifiers (proximity UUID, major, minor) and Eddystone fields with map
        // placement and network access data; like most tables here it has no key on beaconID.
        l_sqlStatement =
                "CREATE TABLE BCBeacon ( " +
                        "beaconID TEXT, " +
                        "bluetoothAddress TEXT, " +
                        "iBeaconKey TEXT, " +
                        "major INTEGER, " +
                        "minor INTEGER, " +
                        "proximityUUIDString TEXT, " +
                        "siteID TEXT, " +
                        "siteName TEXT, " +
                        "name TEXT, " +
                        "serialNumber TEXT, " +
                        "syncedAt INTEGER, " +
                        "syncStatus INTEGER, " +
                        "measuredPowerAt1Meter INTEGER, " +
                        "mapID TEXT, " +
                        "mapPointX REAL, " +
                        "mapPointY REAL, " +
                        "networkAccessOwnershipID INTEGER, " +
                        "networkAccessPermittedRoleIDs TEXT, " +
                        "networkAccessBeginsAt INTEGER, " +
                        "networkAccessEndsAt INTEGER, " +
                        "eddystoneUID TEXT, " +
                        "eddystoneURL TEXT" +
                        ");";
        a_sqlDatabase.execSQL(l_sqlStatement);
    }

    private void createAllTables(SQLiteDatabase db) {
        Logger.trace("BCSQLiteOpenHelper", "createBCDatabase");

        // All nine create methods share one transaction, so afterwards either every table exists
        // or none does; no table references another, so their order does not matter.
        db.beginTransaction();

        try {
            createBeaconTable(db);
            createBeaconCategoryTable(db);
            createBeaconVisitTable(db);
            createSiteTable(db);
            createCustomValueTables(db);
            createCacheStateTable(db);
            createEventTable(db);
            createEventSummaryTable(db);
            createVisitStatusTable(db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** ATTRIBUTES **/
    private static final String DATABASE_NAME = "valtenor.SQLite.db";
    /**
     * ********* NOTE *********
     * To add/remove (migrate) database columns, increment DATABASE_VERSION_CODE
     */
    private static final int DATABASE_VERSION_CODE = 16;
}
