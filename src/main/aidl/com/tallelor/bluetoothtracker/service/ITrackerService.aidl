package com.tallelor.bluetoothtracker.service;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

/**
 * What TrackerService's binder offers its clients: connection and tracking state of the devices,
 * their stored locations, and clearing all of it.
 */
interface ITrackerService {
    void deviceConnected(in BluetoothDevice d, int trackedState);
    void deviceDisconnected(in BluetoothDevice d);
    Bundle getTrackedDevices();
    int getKnownDeviceCount();
    Bundle getDeniedDevices();
    boolean getConnectionStatus(in BluetoothDevice device);
    Bundle getMostRecentLocation(in BluetoothDevice device);
    void clear();
}
