package com.tallelor.bluetoothtracker.db;

import android.database.Cursor;
import android.os.Bundle;

/**
 * One devicelocation row: the device's address, the time of the fix, its coordinates and their
 * accuracy.
 */
public class LocationRow {
  private final String address;
  private final long time;
  private final double lat;
  private final double lon;
  private final float accuracy;

  /**
   * Reads the cursor's current row. columnKeys is the projection the cursor was queried with, and
   * each value is read from the column of that name.
   */
  public LocationRow(final Cursor cursor, final String[] columnKeys) {
    this.address = cursor.getString(cursor.getColumnIndexOrThrow(columnKeys[0]));
    this.time = cursor.getLong(cursor.getColumnIndexOrThrow(columnKeys[1]));
    this.lat = cursor.getDouble(cursor.getColumnIndexOrThrow(columnKeys[2]));
    this.lon = cursor.getDouble(cursor.getColumnIndexOrThrow(columnKeys[3]));
    this.accuracy = cursor.getFloat(cursor.getColumnIndexOrThrow(columnKeys[4]));
  }

  public long getTime() {
    return time;
  }

  public double getLat() {
    return lat;
  }

  public double getLon() {
    return lon;
  }

  /**
   * The row's values under their column names.
   */
  public Bundle asBundle() {
    Bundle b = new Bundle();
    b.putString(TrackerDbOpenHelper.KEY_DEVICE_ADDRESS, address);
    b.putLong(TrackerDbOpenHelper.KEY_TIME_MILLIS, time);
    b.putDouble(TrackerDbOpenHelper.KEY_LATITUDE, lat);
    b.putDouble(TrackerDbOpenHelper.KEY_LONGITUDE, lon);
    b.putFloat(TrackerDbOpenHelper.KEY_ACCURACY, accuracy);
    return b;
  }

  @Override
  public String toString() {
    return address + " at " + time + ": " + lat + ", " + lon + " (" + accuracy + ")";
  }
}
