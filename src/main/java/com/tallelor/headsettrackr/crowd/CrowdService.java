package com.tallelor.headsettrackr.crowd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tallelor.bluetoothtracker.db.Preferences;

/**
 * Crowd GPS: while the user has it on, each start runs one scan for the devices nearby, and the
 * service stops when the scan completes. With crowd GPS off it scans nothing and stops.
 */
public class CrowdService extends Service {
    private static final String LOG_TAG = "CrowdService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Preferences.UserInfo.crowdGpsEnabled(this)) {
            new DeviceDiscovererLollipop() {
                @Override
                protected void onScanCompleted(final Context context) {
                    super.onScanCompleted(context);
                    stopSelf();
                }
            }.start(this);
        } else {
            Log.v(LOG_TAG, "Crowd GPS is off, no scan");
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
