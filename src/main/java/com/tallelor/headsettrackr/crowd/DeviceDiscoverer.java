package com.tallelor.headsettrackr.crowd;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * One scan for nearby devices. A subclass runs the scan in start, hands each advertisement it sees
 * to onDeviceReceived and calls onScanCompleted when the scan is over. The devices are kept by
 * address, each with its latest advertisement.
 */
abstract class DeviceDiscoverer {
    private static final String LOG_TAG = "DeviceDiscoverer";
    private final Map<String, byte[]> devices = new HashMap<String, byte[]>();

    public abstract void start(Context context);

    protected synchronized void onDeviceReceived(final BluetoothDevice device, final byte[] scanRecord) {
        devices.put(device.getAddress(), scanRecord);
    }

    protected synchronized void onScanCompleted(final Context context) {
        Log.d(LOG_TAG, "Scan completed, devices found: " + devices.keySet());
    }
}
