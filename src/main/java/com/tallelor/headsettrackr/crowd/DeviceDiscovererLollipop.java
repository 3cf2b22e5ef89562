/*
 * Runs a single Bluetooth LE scan on Android 5.0 and later for a fixed 10 seconds. Each
 * advertisement's device and raw scan-record bytes go to onDeviceReceived. A daemon timer then
 * stops the scan and calls onScanCompleted. The scan starts only when the adapter exists, is
 * enabled and yields a scanner. The timer is scheduled on every start call, so completion is
 * reported even when no scan ran.
 */
package com.tallelor.headsettrackr.crowd;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class DeviceDiscovererLollipop extends DeviceDiscoverer {
    public static final String LOG_TAG = "DeviceDiscovererL";
    /**
     * Length of the scan window in milliseconds; it is the delay before the stop task fires.
     */
    private static final int DEFAULT_SCAN_TIME = 10 * 1000;// 10s

    /* Callback object for BLE scan results */
    private final LeScanCallback leScanCallback = new LeScanCallback();
    private final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    private final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    @Override
    public synchronized void start(final Context context) {
        if (btAdapter != null && btAdapter.isEnabled() && scanner != null) {
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
            ScanSettings scanSettings = scanSettingsBuilder.build();
            // An empty filter list means every advertising device is reported, and low-power mode
            // trades result latency for battery.
            ArrayList<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
            scanner.startScan(scanFilters, scanSettings, leScanCallback);
            Log.d(LOG_TAG, "Scan started");
        }
        // Scheduled outside the enabled check, so onScanCompleted still fires once, 10 s after
        // each start call, even if scanning was skipped.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Android gives no scanner while Bluetooth is off, and refuses stopScan once it is.
                if (scanner != null && btAdapter.isEnabled()) {
                    scanner.stopScan(leScanCallback);
                }
                onScanCompleted(context);
            }
        };
        // A daemon thread, so a pending stop does not keep the process alive; each call makes its
        // own Timer.
        Timer stopScanTimer = new Timer("stopScanTimer", true);
        stopScanTimer.schedule(task, DEFAULT_SCAN_TIME);
    }

    private class LeScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceReceived(result.getDevice(), result.getScanRecord().getBytes());
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The error code is dropped, and onScanCompleted still arrives later from the timer
            // task.
            Log.w(LOG_TAG, "Scan failed");
        }
    }
}
