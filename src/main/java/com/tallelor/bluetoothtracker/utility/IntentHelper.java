/*
 * Routes incoming Bluetooth intents to TrackerService and builds the app's status broadcasts.
 * filterThenStartTrackerServiceWithIntent decides whether to forward an intent, using its action,
 * the device class, the client type from ClientDetector and the stored tracking status.
 * startTrackerService then turns that same intent into an explicit start of TrackerService. The
 * send methods each build a new intent with a TrackerServiceConstant action and deliver it through
 * broadcastIntentLocally; sendDeviceStatus also sends it as a system broadcast limited to this
 * package. logIntent is a standalone debug dump.
 */
package com.tallelor.bluetoothtracker.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tallelor.bluetoothtracker.db.TrackerDbOpenHelper;
import com.tallelor.bluetoothtracker.db.TrackerServicePersistenceHelper;
import com.tallelor.bluetoothtracker.service.TrackerService;
import com.tallelor.bluetoothtracker.service.TrackerServiceConstant;

public class IntentHelper {

  private static final String LOG_TAG = "IntentHelper";
  public static final boolean EXPERIMENTAL_BROADCAST_FIX = false;

  /**
   * Adapter on/off changes pass unconditionally. Other intents pass only when they carry a device
   * whose Bluetooth class is known and accepted. A null intent, a missing device extra or a null
   * class starts nothing.
   */
  public static void filterThenStartTrackerServiceWithIntent(Context context, Intent intent) {
    Log.v(LOG_TAG, "FilterThenStartTrackerServiceWithIntent: "
                   + (intent != null ? intent.getAction() : null));
    if (intent != null) {
      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
        startTrackerService(context, intent);
      } else if (intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // A device with no reported class is dropped here, so even a device whose tracking is
        // confirmed starts no service in that case.
        if (device.getBluetoothClass() != null) {
          final int deviceClass = device.getBluetoothClass().getDeviceClass();
          Log.v(LOG_TAG, "Bluetooth device class: " + deviceClass);
          // The headset client accepts only wearable headsets. The parking client accepts car
          // audio, hands-free or wearable headsets, and only if this device's tracking is confirmed.
          if (BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET == deviceClass
              && ClientDetector.isHeadsetTracker(context)) {
            startTrackerService(context, intent);

          } else if ((BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO == deviceClass
                      || BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE == deviceClass
                      || BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET == deviceClass) &&
                         ClientDetector.isParkingTracker(context) &&
                         TrackerServicePersistenceHelper.getInstance(context).
                             getTrackingStatus(device) == TrackerServiceConstant.TRACKING_CONFIRMED) {
            Log.v(LOG_TAG, "Parking Tracker service will be started");
            // The tracking-status table is written to the log just before the start, showing the
            // stored state that let the check pass.
            TrackerServicePersistenceHelper.getInstance(context).logTableContents(LOG_TAG,
                                                                                  TrackerDbOpenHelper.TABLE_NAME_TRACKING_STATUS);
            startTrackerService(context, intent);
          }
        }
      }
      // Logged for every non-null intent, whether or not the service was started.
      Log.v(LOG_TAG, "Bluetooth Device Intent: " + intent.toString());
    }
  }

  //status: true = connected
  public static void sendDeviceStatus(Context context, BluetoothDevice device, Location location,
                                      boolean connected, boolean sendItemGeoTag) {
    Log.v(LOG_TAG, "sendDeviceStatus() " + connected);
    Intent intent = new Intent(TrackerServiceConstant.ACTION_DEVICE_STATUS);
    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);

    // Location is optional. When it is null the EXTRA_LOCATION extra is simply absent, so
    // receivers must cope with its lack.
    if (location != null) {
      intent.putExtra(TrackerServiceConstant.EXTRA_LOCATION, location);
    }
    intent.putExtra(TrackerServiceConstant.EXTRA_DEVICE_CONNECTED, connected);
    intent.putExtra(TrackerServiceConstant.EXTRA_SEND_ITEM_GEO_TAG, sendItemGeoTag);
    // The local broadcast goes out first, before setPackage. The same intent object is then
    // limited to this app's package for the system broadcast, so both LocalBroadcastManager
    // receivers and this app's ordinary receivers get the status.
    broadcastIntentLocally(context, intent);
    intent.setPackage(context.getPackageName());
    context.sendBroadcast(intent);
  }

  /**
   * Every send method funnels through here. Delivery reaches only receivers registered with
   * LocalBroadcastManager inside this process.
   */
  public static void broadcastIntentLocally(Context context, Intent intent) {
    LocalBroadcastManager localBroadcastManager =
        LocalBroadcastManager.getInstance(context.getApplicationContext());
    localBroadcastManager.sendBroadcast(intent);
  }

  public static void sendBluetoothStatus(Context context, Intent bluetoothStatusIntent) {
    // The -1 is only a log default for a missing state extra.
    Log.v(LOG_TAG,
          "sendBluetoothStatus() " + bluetoothStatusIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                                                       -1));
    Intent intent = new Intent(TrackerServiceConstant.ACTION_BLUETOOTH_STATUS_FROM_SERVICE);
    // All extras of the adapter intent, the state among them, are copied. Receivers read them
    // under the adapter's own keys but get them under the service action.
    intent.putExtras(bluetoothStatusIntent);
    Log.v(LOG_TAG, "Sending headset status intent: " + intent);

    broadcastIntentLocally(context, intent);
  }

  public static void sendLocation(Context context, Location location) {
    Intent intent = new Intent(TrackerServiceConstant.ACTION_DISPLAY_LOCATION);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra(TrackerServiceConstant.EXTRA_LOCATION, location);
    broadcastIntentLocally(context, intent);

    Log.v(LOG_TAG, "Sent DeviceMap a location broadcast");
  }

  public static void sendUnconfirmedConnection(Context context, BluetoothDevice device,
                                               boolean replaceExisting) {
    Log.v(LOG_TAG, "sendUnconfirmedConnection() " + device);
    // Carries the same connected and geo-tag extras as DEVICE_STATUS, plus TRACKING_UNKNOWN and
    // the replace flag.
    Intent intent = new Intent(TrackerServiceConstant.ACTION_DEVICE_CONNECTED_UNCONFIRMED);
    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    intent.putExtra(TrackerServiceConstant.EXTRA_TRACKING_STATUS, TrackerServiceConstant.TRACKING_UNKNOWN);
    intent.putExtra(TrackerServiceConstant.EXTRA_REPLACE_EXISTING, replaceExisting);
    //true = connected
    intent.putExtra(TrackerServiceConstant.EXTRA_DEVICE_CONNECTED, true);
    intent.putExtra(TrackerServiceConstant.EXTRA_SEND_ITEM_GEO_TAG, false);
    // Sent only locally, unlike sendDeviceStatus.
    broadcastIntentLocally(context, intent);
  }

  // logs an intent's action, extras and flags for debugging
  public static void logIntent(String LOG_TAG, Intent intent) {
    // The parameter LOG_TAG hides the class constant, so the dump is logged under the caller's
    // tag.
    StringBuilder b = new StringBuilder();
    if (intent != null) {
      b.append("Action: ").append(intent.getAction()).append(", ");
      Bundle bundle = intent.getExtras();
      if (bundle != null && !bundle.isEmpty()) {
        for (final String key: bundle.keySet()) {
          b.append(key).append(" : ").append(bundle.get(key)).append(", ");
        }
      }
      int flags = intent.getFlags();
      // The raw flags are printed in hex, then each activity flag in this list that is set is
      // named. Flags not in the list show only in the hex value. Every entry ends with ", ", so
      // the line keeps a trailing separator.
      b.append("flags: ").append(Integer.toHexString(flags)).append(", ");
      if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
        b.append("FLAG_ACTIVITY_BROUGHT_TO_FRONT, ");
      }
      if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
        b.append("FLAG_ACTIVITY_CLEAR_TOP, ");
      }
      if ((flags & Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET) != 0) {
        b.append("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, ");
      }
      if ((flags & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0) {
        b.append("FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, ");
      }
      if ((flags & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
        b.append("FLAG_ACTIVITY_FORWARD_RESULT, ");
      }
      if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
        b.append("FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, ");
      }
      if ((flags & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) != 0) {
        b.append("FLAG_ACTIVITY_MULTIPLE_TASK, ");
      }
      if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
        b.append("FLAG_ACTIVITY_NEW_TASK, ");
      }
      if ((flags & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0) {
        b.append("FLAG_ACTIVITY_NO_ANIMATION, ");
      }
      if ((flags & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
        b.append("FLAG_ACTIVITY_NO_HISTORY, ");
      }
      if ((flags & Intent.FLAG_ACTIVITY_NO_USER_ACTION) != 0) {
        b.append("FLAG_ACTIVITY_NO_USER_ACTION, ");
      }
      if ((flags & Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP) != 0) {
        b.append("FLAG_ACTIVITY_PREVIOUS_IS_TOP, ");
      }
      if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
        b.append("FLAG_ACTIVITY_REORDER_TO_FRONT, ");
      }
      if ((flags & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) != 0) {
        b.append("FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, ");
      }
      if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
        b.append("FLAG_ACTIVITY_SINGLE_TOP, ");
      }

    } else {
      // A null intent is logged rather than skipped, so the call never fails on null.
      b.append("Intent is null");
    }

    Log.v(LOG_TAG, b.toString());
  }

  /**
   * setClass changes the caller's intent in place, making it explicit for TrackerService while
   * keeping its action and extras. The service therefore receives the original Bluetooth action
   * and device.
   */
  private static void startTrackerService(Context context, Intent intent) {
    Log.v(LOG_TAG, "Filter passed, so startTrackerService() with context: " + context);
    intent.setClass(context, TrackerService.class);
    context.startService(intent);
  }
}
