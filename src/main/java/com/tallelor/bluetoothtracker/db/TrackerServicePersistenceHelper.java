package com.tallelor.bluetoothtracker.db;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.tallelor.bluetoothtracker.utility.IntentHelper;

import java.util.ArrayList;

/**
 * Holds one writable database handle for the devicelocation, trackingstatus and connectionstatus
 * tables, and reads and writes rows in them by Bluetooth address.
 */
public class TrackerServicePersistenceHelper {
  private static final String LOG_TAG = "TrckrSvcPersistenceHlpr";

  private static TrackerServicePersistenceHelper theInstance = null;

  // Instance Fields
  private final Context context;
  private final SQLiteDatabase trackerServiceDb;

  // Singleton
  public static TrackerServicePersistenceHelper getInstance(Context context) {
    // Created lazily on the first call. Only the context from that first call is kept, and
    // contexts passed later are ignored.
    if (null == theInstance) {
      theInstance = new TrackerServicePersistenceHelper(context);
    }
    return theInstance;
  }

  // Hidden constructor (singleton)
  private TrackerServicePersistenceHelper(Context context) {
    this.context = context;
    // The open helper gets the application context, while this.context keeps whatever context the
    // first caller passed in.
    TrackerDbOpenHelper trackerDbOpenHelper = new TrackerDbOpenHelper(context.getApplicationContext());

    // This call will result in database creation, if necessary
    this.trackerServiceDb = trackerDbOpenHelper.getWritableDatabase();
  }

  // Methods
  public void persistLocation(final BluetoothDevice device, final Location location, final long deviceEventTime) {
    ContentValues contentValues = new ContentValues();

    // Rows for a null device are stored under the address "NONE".
    String deviceAddress = (null == device) ? "NONE" : device.getAddress();
    //If there's no location, save the time that the tap/wakeup happened.
    long time = (null == location) ? deviceEventTime : location.getTime();
    // Without a location the coordinates and accuracy are stored as NaN, and the time falls back
    // to deviceEventTime.
    double lat = (null == location) ? Double.NaN : location.getLatitude();
    double lon = (null == location) ? Double.NaN : location.getLongitude();
    float accuracy = (null == location) ? Float.NaN : location.getAccuracy();

    contentValues.put("address", deviceAddress);
    contentValues.put("time", time);
    contentValues.put("lat", lat);
    contentValues.put("lon", lon);
    contentValues.put("accuracy", accuracy);

    Log.v(LOG_TAG, "Persisting location row: " + contentValues.toString());
    // If the insert conflicts with a key or unique constraint, the existing row is replaced
    // instead of the insert failing.
    long rowId = this.trackerServiceDb.insertWithOnConflict("devicelocation",
                                                              null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

    // insertWithOnConflict returns -1 on error, so the location is only broadcast after a row was
    // written. The location passed on may be null.
    if (rowId > 0) {
      IntentHelper.sendLocation(this.context, location);
    }

    logTableContents(LOG_TAG, "devicelocation");
  }

  public void persistTrackingStatus(final BluetoothDevice device, final boolean trakcedState) {
    if (null != device) {
      Log.v(LOG_TAG, "persistTrackingStatus()");

      // Tracking a device deletes every row with tracked=1 before the insert, so this device is the
      // only one this method leaves with tracked=1. A denial leaves the tracked device as it is.
      if (trakcedState) {
        clearTrackedDevice(false); // A device that is tracked will have its status cleared before being set to a new state.
                                  // TODO: If this code is changed to allow the user track multiple devies, this call needs to be changed.
      }

      logTableContents(LOG_TAG, "trackingstatus");
      ContentValues contentValues = new ContentValues();
      String deviceAddress = device.getAddress();
      long systemTime = System.currentTimeMillis();
      // Stored as 1 or 0 because the readers compare the column against "1" and "0".
      int trackedState = (trakcedState) ? 1 : 0;
      contentValues.put("address", deviceAddress);
      contentValues.put("time", systemTime);
      contentValues.put("tracked", trackedState);
      Log.v(LOG_TAG, "Persisting tracking status row: " + contentValues.toString());
      this.trackerServiceDb.insertWithOnConflict("trackingstatus", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

      logTableContents(LOG_TAG, "trackingstatus");
    }
    else {
      Log.w(LOG_TAG, "Persisting status for null device");
    }
  }

  public void persistConnectionStatus(final BluetoothDevice device, final boolean connectedState) {
    ContentValues contentValues = new ContentValues();

    String deviceName = (null == device) ? "NONE" : device.getName();
    String deviceAddress = (null == device) ? "NONE" : device.getAddress();

    Log.v(LOG_TAG, "persistConnectionStatus() " + deviceName + "/" + deviceAddress + ": " + connectedState);

    contentValues.put("address", deviceAddress);
    // The boolean is stored as 1 or 0, which matches the "connected=?" lookup with "1" and the ">
    // 0" checks below.
    contentValues.put("connected", connectedState);

    Log.v(LOG_TAG, "Persisting connection state row: " + contentValues.toString());
    this.trackerServiceDb.insertWithOnConflict("connectionstatus", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

    logTableContents(LOG_TAG, "connectionstatus");
  }

  public int getTrackingStatus(final BluetoothDevice device) {
    // Result codes are 1 for confirmed, 2 for denied and 3 for unknown. Unknown is also returned
    // for a null device, a missing row or any other stored value.
    int trackingStatusResult = 3; // TRACKING_UNKNOWN

    if (null != device) {
      Log.v(LOG_TAG, "getTrackingStatus() for " + device.getName() + "/" + device.getAddress());
      String[] selectionArgs = {device.getAddress()};

      Cursor trackingStatusCursor = this.trackerServiceDb.query("trackingstatus",
                                                               TrackerDbOpenHelper.ALL_COLUMN_KEYS_TRACKING_STATUS,
                                                               "address=?",
                                                               selectionArgs, null, null, null, null);

      // Only the first matching row is read.
      if (trackingStatusCursor.moveToFirst()) {
        int trackingStatusDb = trackingStatusCursor.getInt(trackingStatusCursor.getColumnIndex("tracked"));

        switch (trackingStatusDb) {
          case 0: {
            Log.v(LOG_TAG, "TRACKING_DENIED");
            trackingStatusResult = 2;
            break;
          }
          case 1: {
            Log.v(LOG_TAG, "TRACKING_CONFIRMED");
            trackingStatusResult = 1;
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
   * Returns the addresses whose tracked column equals 1 when state is true, or 0 when it is false.
   * The list is empty when no rows match.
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

    Cursor trackingStatusCursor = this.trackerServiceDb.query("trackingstatus",
                                                             TrackerDbOpenHelper.ALL_COLUMN_KEYS_TRACKING_STATUS,
                                                             "tracked=?",
                                                             selectionArgs, null, null, null, null);

    while (trackingStatusCursor.moveToNext()) {
      trackedDevices.add(trackingStatusCursor.getString(trackingStatusCursor.getColumnIndex("address")));
    }
    trackingStatusCursor.close();

    Log.v(LOG_TAG, trackedDevices.toString());

    return trackedDevices;
  }

  /**
   * Returns the addresses whose connected column equals 1. The list is empty when none match.
   */
  public ArrayList<String> getConnectedDeviceAddresses() {
    Log.v(LOG_TAG, "getConnectedDeviceAddresses()");
    ArrayList<String> trackedDevices = new ArrayList<String>();

    String[] selectionArgs = {"1"};
    Cursor connectionStatusCursor = this.trackerServiceDb.query("connectionstatus",
                                                                TrackerDbOpenHelper.ALL_COLUMN_KEYS_CONNECTION_STATUS,
                                                                "connected=?",
                                                                selectionArgs, null, null, null, null);
    while (connectionStatusCursor.moveToNext()) {
      trackedDevices.add(connectionStatusCursor.getString(connectionStatusCursor.getColumnIndex("address")));
    }
    connectionStatusCursor.close();

    return trackedDevices;
  }

  public boolean getConnectionStatus(final BluetoothDevice device) {
    // Stays false for a null device, for a missing row and for a stored value of 0 or less.
    boolean connectionStatusResult = false;

    if (null != device) {
      Log.v(LOG_TAG, "getConnectionStatus() for " + device.getName() + "/" + device.getAddress());
      String[] selectionArgs = {device.getAddress()};
      Cursor connectionStatusCursor = this.trackerServiceDb.query("connectionstatus",
                                                                  TrackerDbOpenHelper.ALL_COLUMN_KEYS_CONNECTION_STATUS,
                                                                  "address=?",
                                                                  selectionArgs, null, null, null, null);

      if (connectionStatusCursor.moveToFirst()) {
        int connectionStatusIntDb = connectionStatusCursor.getInt(connectionStatusCursor.getColumnIndex("connected"));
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
   * The device must not be null. Returns null when the address has no location row. Only the first
   * row returned is read, and the query requests no sort order.
   */
  public LocationRow getMostRecentLocation(final BluetoothDevice device) {
    Log.v(LOG_TAG, "getMostRecentLocation()");
    LocationRow locationRow = null;
    String[] selectionArgs = {device.getAddress()};
    Cursor locationCursor = this.trackerServiceDb.query("devicelocation",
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
   * The device must not be null here, whereas getConnectionStatus accepts a null device. A missing
   * row counts as not connected.
   */
  public boolean isConnected(final BluetoothDevice device) {
    boolean deviceConnected = false;
    String[] selectionArgs = {device.getAddress()};
    Cursor connectionCursor  = this.trackerServiceDb.query("connectionstatus",
                                                           TrackerDbOpenHelper.ALL_COLUMN_KEYS_CONNECTION_STATUS,
                                                           "address = ?",
                                                           selectionArgs, null, null, null, null);

    if (connectionCursor.moveToFirst()) {
      int connectedState = connectionCursor.getInt(connectionCursor.getColumnIndex("connected"));
      if (connectedState > 0) {
        deviceConnected = true;
      }
      else {
        deviceConnected = false;
      }
    }
    connectionCursor.close();

    Log.v(LOG_TAG, "Device " + device.getName() + "/" + device.getAddress() + " connected: " + deviceConnected);
    logTableContents(LOG_TAG, "connectionstatus");
    return deviceConnected;
  }

  public void logTableContents(final String logTag, final String tableName) {
    // For any table other than the two named below, this array stays empty, so the query selects
    // all columns and no table name is prefixed to the log line.
    String[] allColumnKeys = {};
    StringBuilder sb = new StringBuilder();

    if ("devicelocation".equals(tableName)) {
      sb.append("devicelocation").append(" ");
      allColumnKeys = TrackerDbOpenHelper.ALL_COLUMN_KEYS_DEVICE_LOCATION;
    }
    else if ("trackingstatus".equals(tableName)) {
      sb.append("trackingstatus").append(" ");
      allColumnKeys = TrackerDbOpenHelper.ALL_COLUMN_KEYS_TRACKING_STATUS;
    }

    Cursor cursor = this.trackerServiceDb.query(tableName, allColumnKeys, null, null, null, null, null, null);
    sb.append("{");
    while (cursor.moveToNext()) {
      sb.append("[");
      for (int i = 0; i < cursor.getColumnCount(); i++) {
        sb.append(cursor.getColumnName(i)).append(" : ").append(cursor.getString(i)).append(", ");
      }
      sb.append("]");
    }
    cursor.close();
    sb.append("}");
    Log.v(logTag, sb.toString());
  }

  public int clearTrackingHistory() {
    // The where clause "1" matches every row and makes delete return the number of rows removed.
    return this.trackerServiceDb.delete("devicelocation", "1", null);
  }

  public int clearTrackingStatuses() {
    return this.trackerServiceDb.delete("trackingstatus", "1", null);
  }

  public int clearConnectionStatuses() {
    return this.trackerServiceDb.delete("connectionstatus", "1", null);
  }

  /**
   * When true, tracked rows are set to 0 (denied) instead of being deleted. Either way, the method
   * returns the number of rows affected.
   */
  public int clearTrackedDevice(boolean setPreviouslyTrackedDeviceAsDenied) {
    Log.v(LOG_TAG, "Clearing tracked device.  Will it now be denied?: " + setPreviouslyTrackedDeviceAsDenied);
    int rowsAffected;
    String[] whereArgs = {"1"}; // "1" = tracked true

    if (setPreviouslyTrackedDeviceAsDenied) {
      ContentValues contentValues = new ContentValues();
      // tracked false
      contentValues.put("tracked", 0);
      rowsAffected = this.trackerServiceDb.update("trackingstatus",
                                                  contentValues,
                                                  "tracked=?",
                                                  whereArgs);
    }
    else {
      rowsAffected = this.trackerServiceDb.delete("trackingstatus",
                                                  "tracked=?",
                                                  whereArgs);
    }

    return rowsAffected;
  }

  /**
   * Counts every trackingstatus row, whether it is tracked or denied.
   */
  public int getKnownDeviceCount() {
    Cursor trackingStatusCursor = this.trackerServiceDb.query("trackingstatus",
                                                              TrackerDbOpenHelper.ALL_COLUMN_KEYS_TRACKING_STATUS,
                                                              null,
                                                              null, null, null, null, null);

    int knownDeviceCount = trackingStatusCursor.getCount();
    trackingStatusCursor.close();
    return knownDeviceCount;
  }

  public boolean isAnyDeviceTracked() {
    ArrayList<String> trackedDeviceAddresses = getDeviceAddressesWithTrackedState(true); //true = tracked

    return trackedDeviceAddresses.size() > 0;
  }
}
