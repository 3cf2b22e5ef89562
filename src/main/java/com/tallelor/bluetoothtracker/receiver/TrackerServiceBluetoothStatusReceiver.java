package com.tallelor.bluetoothtracker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tallelor.bluetoothtracker.utility.IntentHelper;

/*
 * This is the broadcast receiver which ignites the service.
 * It will receive Intents which originate from the Android system via
 * Android's Bluetooth APIS.  If the received Intent is one that we're
 * interested in, the Tracker Service is started (via Intent).  Otherwise,
 * the received Intent is ignored.
 */
public class TrackerServiceBluetoothStatusReceiver extends BroadcastReceiver {
  /**
   * Receives Bluetooth status broadcasts from the system.
   */
  private static final String LOG_TAG = "TrckrSvcBlStatusRcvr";

  // Instance methods
  @Override
  public void onReceive(final Context context, final Intent intent) {
    Log.v(LOG_TAG, "Incoming Bluetooth Intent: " + intent);
    // Every intent is handed over as received. Whether the tracker service starts is decided
    // inside IntentHelper.
    IntentHelper.filterThenStartTrackerServiceWithIntent(context, intent);
  }
}
