/*
 * Defines and creates the SQLite database TrackerService, which holds three tables, each keyed by
 * a device address string. One table keeps a device's last location with time and accuracy, one
 * its tracking status with a time, and one its connection status. SQLiteOpenHelper calls onCreate
 * the first time the database is opened and no file exists. The public table and column names let
 * other classes build queries against this schema.
 */
package com.tallelor.bluetoothtracker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TrackerDbOpenHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = "TrackerDbOpenHelper";
    public static final String DATABASE_NAME = "TrackerService";
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME_DEVICE_LOCATION = "devicelocation";
    public static final String TABLE_NAME_TRACKING_STATUS = "trackingstatus";
    public static final String TABLE_NAME_CONNECTION_STATUS = "connectionstatus";

    public static final String KEY_DEVICE_ADDRESS = "address";
    public static final String KEY_TRACKED = "tracked";
    public static final String KEY_CONNECTED = "connected";
    public static final String KEY_TIME_MILLIS = "time";
    public static final String KEY_LATITUDE = "lat";
    public static final String KEY_LONGITUDE = "lon";
    public static final String KEY_ACCURACY = "accuracy";

    public static final String STRING_VALUE_NONE = "NONE";

    /**
     * Column lists for query projections; cursor columns come back in array order, which for
     * tracking status differs from the CREATE order.
     */
    public static final String[] ALL_COLUMN_KEYS_DEVICE_LOCATION = {
            KEY_DEVICE_ADDRESS, KEY_TIME_MILLIS, KEY_LATITUDE, KEY_LONGITUDE, KEY_ACCURACY};

    public static final String[] ALL_COLUMN_KEYS_TRACKING_STATUS = {
            KEY_DEVICE_ADDRESS, KEY_TRACKED, KEY_TIME_MILLIS};

    public static final String[] ALL_COLUMN_KEYS_CONNECTION_STATUS = {
            KEY_DEVICE_ADDRESS, KEY_CONNECTED};

    /**
     * The address primary key allows one row per device, so a second insert for the same address
     * fails unless the caller replaces or updates. The declared type LONG gets NUMERIC affinity in
     * SQLite, which still stores whole millisecond values as integers.
     */
    private static final String CREATE_DEVICE_LOCATION =
            "CREATE TABLE " + TABLE_NAME_DEVICE_LOCATION + " (" +
                    KEY_DEVICE_ADDRESS + " TEXT primary key not null, " +
                    KEY_TIME_MILLIS + " LONG, " +
                    KEY_LATITUDE + " REAL, " +
                    KEY_LONGITUDE + " REAL, " +
                    KEY_ACCURACY + " REAL" +
                    ");";

    public static final String CREATE_TRACKING_STATUS =
            "CREATE TABLE " + TABLE_NAME_TRACKING_STATUS + " (" +
                    KEY_DEVICE_ADDRESS + " TEXT primary key not null, " +
                    KEY_TIME_MILLIS + " LONG, " +
                    KEY_TRACKED + " INTEGER " +
                    ");";

    public static final String CREATE_CONNECTION_STATUS =
            "CREATE TABLE " + TABLE_NAME_CONNECTION_STATUS + " (" +
                    KEY_DEVICE_ADDRESS + " TEXT primary key not null, " +
                    KEY_CONNECTED + " INTEGER " +
                    ");";

    public TrackerDbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.v(LOG_TAG, "Constructor for " + DATABASE_NAME + " version " + DATABASE_VERSION);
    }

    /**
     * Runs once, inside the transaction SQLiteOpenHelper opens, so a failing statement leaves no
     * partial schema; execSQL takes one statement per call, so each table needs its own call.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.v(LOG_TAG, "Creating " + DATABASE_NAME + " version " + DATABASE_VERSION);
        db.execSQL(CREATE_DEVICE_LOCATION);
        db.execSQL(CREATE_TRACKING_STATUS);
        db.execSQL(CREATE_CONNECTION_STATUS);
    }

    /**
     * Only logs, so raising DATABASE_VERSION leaves the existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.v(LOG_TAG, "Database upgrade from " + oldVersion + " to " + newVersion);
    }
}
