/*
 * Stores and reads per-device Bluetooth tracker state in one SQLite database: location fixes,
 * whether the user chose to track a device, and whether it is connected. getInstance lazily
 * creates a single helper, which opens one writable database handle through TrackerDbOpenHelper
 * that every method then shares. Writers build ContentValues keyed by device address, insert them
 * with replace-on-conflict, and dump the affected table to the verbose log; a stored location also
 * triggers IntentHelper.sendLocation. Readers query by address or by flag value and map the stored
 * integers back to TrackerServiceConstant codes, booleans or address lists. The clear methods
 * empty whole tables, or delete or demote the rows flagged as tracked.
 */
package com.tallelor.bluetoothtracker.db;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.tallelor.bluetoothtracker.service.TrackerServiceConstant;
import com.tallelor.bluetoothtracker.utility.IntentHelper;

import java.util.ArrayList;

/**
 * Holds no state besides the context and the database handle, so every answer comes straight from
 * the tables at call time.
 */
public class TrackerServicePersistenceHelper {
  private static final String LOG_TAG = "TrckrSvcPersistenceHlpr";

  /**
   * Created on the first getInstance call and then reused, so later calls ignore the context they
   * pass in.
   */
  private static TrackerServicePersistenceHelper theInstance = null;

  // Instance Fields
  private final Context context;
  /**
   * Opened once in the constructor; every read, write and delete below goes through this one
   * handle.
   */
  private final SQLiteDatabase trackerServiceDb;

  // Singleton
  public static TrackerServicePersistenceHelper getInstance(Context context) {
    if (null == theInstance) {
      theInstance = new TrackerServicePersistenceHelper(context);
    }
    return theInstance;
  }

  // Hidden constructor (singleton)
  private TrackerServicePersistenceHelper(Context context) {
    this.context = context;
    // The open helper gets the application context, so what it holds lives as long as the process;
    // the context passed in is stored as given and used only to send location intents.
    TrackerDbOpenHelper trackerDbOpenHelper = new TrackerDbOpenHelper(context.getApplicationContext());

    // This call will result in database creation, if necessary
    this.trackerServiceDb = trackerDbOpenHelper.getWritableDatabase();
  }

  // Methods
  public void persistLocation(final BluetoothDevice device, final Location location, final long deviceEventTime) {
    ContentValues contentValues = new ContentValues();

    // A null device is stored under the shared placeholder address rather than skipped, so a
    // wake-up without a known device still leaves a row.
    String deviceAddress = (null == device) ? TrackerDbOpenHelper.STRING_VALUE_NONE : device.getAddress();
    //If there's no location, save the time that the tap/wakeup happened.
    long time = (null == location) ? deviceEventTime : location.getTime();
    // Without a fix, latitude, longitude and accuracy are all written as NaN, while the row still
    // carries a time.
    double lat = (null == location) ? Double.NaN : location.getLatitude();
    double lon = (null == location) ? Double.NaN : location.getLongitude();
    float accuracy = (null == location) ? Float.NaN : location.getAccuracy();

    contentValues.put(TrackerDbOpenHelper.KEY_DEVICE_ADDRESS, deviceAddress);
    contentValues.put(TrackerDbOpenHelper.KEY_TIME_MILLIS, time);
    contentValues.put(TrackerDbOpenHelper.KEY_LATITUDE, lat);
    contentValues.put(TrackerDbOpenHelper.KEY_LONGITUDE, lon);
    contentValues.put(TrackerDbOpenHelper.KEY_ACCURACY, accuracy);

    Log.v(LOG_TAG, "Persisting location row: " + contentValues.toString());
    // CONFLICT_REPLACE removes any row that breaks a uniqueness constraint of the table and
    // inserts this one instead of failing; the call returns the new row ID, or -1 on error.
    long rowId = this.trackerServiceDb.insertWithOnConflict(TrackerDbOpenHelper.TABLE_NAME_DEVICE_LOCATION,
                                                              null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

    // Only a successful insert with a positive row ID broadcasts the location; on -1 nothing is
    // sent, but the table is still logged.
    if (rowId > 0) {
      IntentHelper.sendLocation(this.context, location);
    }

    // Dumps the whole location table at verbose level after every write, so the log output grows
    // with the table.
    logTableContents(LOG_TAG, TrackerDbOpenHelper.TABLE_NAME_DEVICE_LOCATION);
  }

  public void persistTrackingStatus(final BluetoothDevice device, final boolean isTracked) {
    // A null device writes nothing; only a warning is logged.
    if (null != device) {
      Log.v(LOG_TAG, "persistTrackingStatus()");

      // Tracking a device deletes every row with tracked=1 before the insert, so this device is the
      // only one this method leaves with tracked=1. A denial leaves the tracked device as it is.
      if (isTracked) {
        clearTrackedDevice(false); // A device that is tracked will have its status cleared before being set to a new state.
                                  // TODO: If this code is changed to allow the user track multiple devies, this call needs to be changed.
      }

      // Logged both before and after the insert, so the log shows the table after the clear and
      // again with the new row.
      logTableContents(LOG_TAG, TrackerDbOpenHelper.TABLE_NAME_TRACKING_STATUS);
      ContentValues contentValues = new ContentValues();
      String deviceAddress = device.getAddress();
      // The status row is stamped with the current wall-clock time, not with the time of any
      // device event.
      long systemTime = System.currentTimeMillis();
      // Stored as 1 or 0, the same two values that getTrackingStatus maps to TRACKING_CONFIRMED
      // and TRACKING_DENIED.
      int trackedState = (isTracked) ? 1 : 0;
      contentValues.put(TrackerDbOpenHelper.KEY_DEVICE_ADDRESS, deviceAddress);
      contentValues.put(TrackerDbOpenHelper.KEY_TIME_MILLIS, systemTime);
      contentValues.put(TrackerDbOpenHelper.KEY_TRACKED, trackedState);
      Log.v(LOG_TAG, "Persisting tracking status row: " + contentValues.toString());
      this.trackerServiceDb.insertWithOnConflict(TrackerDbOpenHelper.TABLE_NAME_TRACKING_STATUS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

      logTableContents(LOG_TAG, TrackerDbOpenHelper.TABLE_NAME_TRACKING_STATUS);
    }
    else {
      Log.w(LOG_TAG, "Persisting status for null device");
    }
  }

  public void persistConnectionStatus(final BluetoothDevice device, final boolean connectedState) {
    ContentValues contentValues = new ContentValues();

    // The name appears only in the log line; the row holds just the address (the placeholder for a
    // null device) and the connected flag.
    String deviceName = (null == device) ? TrackerDbOpenHelper.STRING_VALUE_NONE : device.getName();
    String deviceAddress = (null == device) ? TrackerDbOpenHelper.STRING_VALUE_NONE : device.getAddress();

    Log.v(LOG_TAG, "persistConnectionStatus() " + deviceName + "/" + deviceAddress + ": " + connectedState);

    contentValues.put(TrackerDbOpenHelper.KEY_DEVICE_ADDRESS, deviceAddress);
    // The boolean is bound as 1 or 0, which getConnectionStatus and isConnected read back with
    // getInt and test for greater than zero.
    contentValues.put(TrackerDbOpenHelper.KEY_CONNECTED, connectedState);

    Log.v(LOG_TAG, "Persisting connection state row: " + contentValues.toString());
    this.trackerServiceDb.insertWithOnConflict(TrackerDbOpenHelper.TABLE_NAME_CONNECTION_STATUS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

    logTableContents(LOG_TAG, TrackerDbOpenHelper.TABLE_NAME_CONNECTION_STATUS);
  }

  /**
   * Returns TRACKING_UNKNOWN for a null device, for an address with no row, and for a stored value
   * other than 0 or 1, which is also logged as an error; only the first matching row is read.
   */
  public int getTrackingStatus(final BluetoothDevice device) {
    int trackingStatusResult = TrackerServiceConstant.TRACKING_UNKNOWN;

    if (null != device) {
      Log.v(LOG_TAG, "getTrackingStatus() for " + device.getName() + "/" + device.getAddress());
      String[] selectionArgs = {device.getAddress()};

      Cursor trackingStatusCursor = this.trackerServiceDb.query(TrackerDbOpenHelper.TABLE_NAME_TRACKING_STATUS,
                                                               TrackerDbOpenHelper.ALL_COLUMN_KEYS_TRACKING_STATUS,
                                                               "address=?",
                                                               selectionArgs, null, null, null, null);

      if (trackingStatusCursor.moveToFirst()) {
        int trackingStatusDb = trackingStatusCursor.getInt(trackingStatusCursor.getColumnIndex(TrackerDbOpenHelper.KEY_TRACKED));

        switch (trackingStatusDb) {
          case 0: {
            Log.v(LOG_TAG, "TRACKING_DENIED");
            trackingStatusResult = TrackerServiceConstant.TRACKING_DENIED;
            break;
          }
          case 1: {
            Log.v(LOG_TAG, "TRACKING_CONFIRMED");
            trackingStatusResult = TrackerServiceConstant.TRACKING_CONFIRMED;
            break;
          }
          default: {
            Log.e(LOG_TAG, "Tracking status is an invalid value in database: " + trackingStatusDb);
            break;
          }
        }
      }
      else {
        Log.v(LOG_TAG, "TRACKING_UNKNOWN");
      }
      trackingStatusCursor.close();
    }
    return trackingStatusResult;
  }

  /**
   * Selection arguments bind as strings, so the flag becomes "1" or "0" and is matched against the
   * tracked column; each matching row adds its address, and an empty list means no row matched.
   */
  public ArrayList<String> getDeviceAddressesWithTrackedState(boolean state) {
    Log.v(LOG_TAG, "getDeviceAddressesWithTrackedState()");

    ArrayList<String> trackedDevices = new ArrayList<String>();
    String trackedStateString;

    if (state) {
      trackedStateString = "1";
    }
    else {
      trackedStateString = "0";
    }

    String[] selectionArgs = {trackedStateString};

    Cursor trackingStatusCursor = this.trackerServiceDb.query(TrackerDbOpenHelper.TABLE_NAME_TRACKING_STATUS,
                                                             TrackerDbOpenHelper.ALL_COLUMN_KEYS_TRACKING_STATUS,
                                                             "tracked=?",
                                                             selectionArgs, null, null, null, null);

    while (trackingStatusCursor.moveToNext()) {
      trackedDevices.add(trackingStatusCursor.getString(trackingStatusCursor.getColumnIndex(TrackerDbOpenHelper.KEY_DEVICE_ADDRESS)));
    }
    trackingStatusCursor.close();

    Log.v(LOG_TAG, trackedDevices.toString());

    return trackedDevices;
  }

  /**
   * Collects the address of every connection row whose flag matches "1"; an empty table gives an
   * empty list.
   */
  public ArrayList<String> getConnectedDeviceAddresses() {
    Log.v(LOG_TAG, "getConnectedDeviceAddresses()");
    ArrayList<String> trackedDevices = new ArrayList<String>();

    String[] selectionArgs = {"1"};
    Cursor connectionStatusCursor = this.trackerServiceDb.query(TrackerDbOpenHelper.TABLE_NAME_CONNECTION_STATUS,
                                                                TrackerDbOpenHelper.ALL_COLUMN_KEYS_CONNECTION_STATUS,
                                                                "connected=?",
                                                                selectionArgs, null, null, null, null);
    while (connectionStatusCursor.moveToNext()) {
      trackedDevices.add(connectionStatusCursor.getString(connectionStatusCursor.getColumnIndex(TrackerDbOpenHelper.KEY_DEVICE_ADDRESS)));
    }
    connectionStatusCursor.close();

    return trackedDevices;
  }

  /**
   * Same lookup as isConnected, but a null device only logs a warning and returns false, and the
   * table is not dumped; an address with no row also yields false.
   */
  public boolean getConnectionStatus(final BluetoothDevice device) {
    boolean connectionStatusResult = false;

    if (null != device) {
      Log.v(LOG_TAG, "getConnectionStatus() for " + device.getName() + "/" + device.getAddress());
      String[] selectionArgs = {device.getAddress()};
      Cursor connectionStatusCursor = this.trackerServiceDb.query(TrackerDbOpenHelper.TABLE_NAME_CONNECTION_STATUS,
                                                                  TrackerDbOpenHelper.ALL_COLUMN_KEYS_CONNECTION_STATUS,
                                                                  "address=?",
                                                                  selectionArgs, null, null, null, null);

      if (connectionStatusCursor.moveToFirst()) {
        int connectionStatusIntDb = connectionStatusCursor.getInt(connectionStatusCursor.getColumnIndex(TrackerDbOpenHelper.KEY_CONNECTED));
        if (connectionStatusIntDb > 0) {
          connectionStatusResult = true;
        }
      }
      else {

        Log.v(LOG_TAG, "No connection status");
      }
      connectionStatusCursor.close();
    }
    else {
      Log.w(LOG_TAG, "status requested for null device");
    }

    return connectionStatusResult;
  }

  /**
   * The device must be non-null, since its address is read before anything else; the result is a
   * LocationRow built from the first row the address query yields, or null when the address has no
   * stored locations.
   */
  public LocationRow getMostRecentLocation(final BluetoothDevice device) {
    Log.v(LOG_TAG, "getMostRecentLocation()");
    LocationRow locationRow = null;
    String[] selectionArgs = {device.getAddress()};
    Cursor locationCursor = this.trackerServiceDb.query(TrackerDbOpenHelper.TABLE_NAME_DEVICE_LOCATION,
                                                        TrackerDbOpenHelper.ALL_COLUMN_KEYS_DEVICE_LOCATION,
                                                        "address=?",
                                                        selectionArgs, null, null, null, null);
    if (locationCursor.moveToFirst()) {
      locationRow = new LocationRow(locationCursor, TrackerDbOpenHelper.ALL_COLUMN_KEYS_DEVICE_LOCATION);
    }
    locationCursor.close();
    Log.v(LOG_TAG, "getMostRecentLocation(): " + locationRow);
    return locationRow;
  }

  /**
   * Requires a non-null device. An address with no row leaves the result false, any value above
   * zero counts as connected, and every call dumps the connection table to the log.
   */
  public boolean isConnected(final BluetoothDevice device) {
    boolean deviceConnected = false;
    String[] selectionArgs = {device.getAddress()};
    Cursor connectionCursor  = this.trackerServiceDb.query(TrackerDbOpenHelper.TABLE_NAME_CONNECTION_STATUS,
                                                           TrackerDbOpenHelper.ALL_COLUMN_KEYS_CONNECTION_STATUS,
                                                           "address = ?",
                                                           selectionArgs, null, null, null, null);

    if (connectionCursor.moveToFirst()) {
      int connectedState = connectionCursor.getInt(connectionCursor.getColumnIndex(TrackerDbOpenHelper.KEY_CONNECTED));
      if (connectedState > 0) {
        deviceConnected = true;
      }
      else {
        deviceConnected = false;
      }
    }
    connectionCursor.close();

    Log.v(LOG_TAG, "Device " + device.getName() + "/" + device.getAddress() + " connected: " + deviceConnected);
    logTableContents(LOG_TAG, TrackerDbOpenHelper.TABLE_NAME_CONNECTION_STATUS);
    return deviceConnected;
  }

  /**
   * Writes every row of a table to the given tag at verbose level, in the form {[column : value,
   * ...]...}. Only the location and tracking-status tables get a name prefix and an explicit
   * column list; for any other name the projection stays empty, which makes the query select all
   * columns.
   */
  public void logTableContents(final String logTag, final String tableName) {
    String[] allColumnKeys = {};
    StringBuilder sb = new StringBuilder();

    if (TrackerDbOpenHelper.TABLE_NAME_DEVICE_LOCATION.equals(tableName)) {
      sb.append(TrackerDbOpenHelper.TABLE_NAME_DEVICE_LOCATION).append(" ");
      allColumnKeys = TrackerDbOpenHelper.ALL_COLUMN_KEYS_DEVICE_LOCATION;
    }
    else if (TrackerDbOpenHelper.TABLE_NAME_TRACKING_STATUS.equals(tableName)) {
      sb.append(TrackerDbOpenHelper.TABLE_NAME_TRACKING_STATUS).append(" ");
      allColumnKeys = TrackerDbOpenHelper.ALL_COLUMN_KEYS_TRACKING_STATUS;
    }

    Cursor cursor = this.trackerServiceDb.query(tableName, allColumnKeys, null, null, null, null, null, null);
    sb.append("{");
    while (cursor.moveToNext()) {
      sb.append("[");
      for (int i = 0; i < cursor.getColumnCount(); i++) {
        // getString returns numbers as text and null for NULL columns, so every column type can be
        // appended; each row ends with a trailing ", " before its closing bracket.
        sb.append(cursor.getColumnName(i)).append(" : ").append(cursor.getString(i)).append(", ");
      }
      sb.append("]");
    }
    cursor.close();
    sb.append("}");
    Log.v(logTag, sb.toString());
  }

  public int clearTrackingHistory() {
    // A where clause of "1" matches every row, so the whole table is emptied and the number of
    // removed rows is returned.
    return this.trackerServiceDb.delete(TrackerDbOpenHelper.TABLE_NAME_DEVICE_LOCATION, "1", null);
  }

  public int clearTrackingStatuses() {
    return this.trackerServiceDb.delete(TrackerDbOpenHelper.TABLE_NAME_TRACKING_STATUS, "1", null);
  }

  public int clearConnectionStatuses() {
    return this.trackerServiceDb.delete(TrackerDbOpenHelper.TABLE_NAME_CONNECTION_STATUS, "1", null);
  }

  /**
   * With true, rows with tracked=1 are rewritten to 0, so that device now reads as denied; with
   * false they are deleted, so it reads as unknown. Example: row A has tracked=1 and row B has
   * tracked=0; either call returns 1 and either sets A to 0 or removes it, leaving B untouched.
   */
  public int clearTrackedDevice(boolean setPreviouslyTrackedDeviceAsDenied) {
    Log.v(LOG_TAG, "Clearing tracked device.  Will it now be denied?: " + setPreviouslyTrackedDeviceAsDenied);
    int rowsAffected;
    String[] whereArgs = {"1"}; // "1" = tracked true

    if (setPreviouslyTrackedDeviceAsDenied) {
      ContentValues contentValues = new ContentValues();
      // tracked false
      contentValues.put(TrackerDbOpenHelper.KEY_TRACKED, 0);
      rowsAffected = this.trackerServiceDb.update(TrackerDbOpenHelper.TABLE_NAME_TRACKING_STATUS,
                                                  contentValues,
                                                  "tracked=?",
                                                  whereArgs);
    }
    else {
      rowsAffected = this.trackerServiceDb.delete(TrackerDbOpenHelper.TABLE_NAME_TRACKING_STATUS,
                                                  "tracked=?",
                                                  whereArgs);
    }

    return rowsAffected;
  }

  /**
   * Counts every tracking-status row, tracked or denied alike; a device that never had a status
   * written is not counted.
   */
  public int getKnownDeviceCount() {
    Cursor trackingStatusCursor = this.trackerServiceDb.query(TrackerDbOpenHelper.TABLE_NAME_TRACKING_STATUS,
                                                              TrackerDbOpenHelper.ALL_COLUMN_KEYS_TRACKING_STATUS,
                                                              null,
                                                              null, null, null, null, null);

    int knownDeviceCount = trackingStatusCursor.getCount();
    trackingStatusCursor.close();
    return knownDeviceCount;
  }

  /**
   * True when at least one address has tracked=1; the full address list is built only to test
   * whether it is non-empty.
   */
  public boolean isAnyDeviceTracked() {
    ArrayList<String> trackedDeviceAddresses = getDeviceAddressesWithTrackedState(true); //true = tracked

    return trackedDeviceAddresses.size() > 0;
  }
}
