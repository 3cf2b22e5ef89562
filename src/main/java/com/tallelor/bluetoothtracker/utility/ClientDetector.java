/*
 * Works out once, from the app's package name, whether this build runs as the headset client or
 * the parking client, and caches the answer in static fields that every public query shares. Each
 * query calls init first, so callers only pass a Context.
 */
package com.tallelor.bluetoothtracker.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.tallelor.bluetoothtracker.service.TrackerServiceConstant;

public class ClientDetector {

  public enum ClientType {

    HeadsetTracker,
    ParkingTracker;
  }

  private static final String LOG_TAG = "ClientDetector";
  private static String appPackageName = "";
  private static ClientType clientType = null;


  /**
   * An empty appPackageName means "not yet resolved". Once it is set, later calls skip the lookup,
   * so a package matching neither constant leaves clientType null for good.
   */
  private static void init(Context context) {
    // split out by package name
    if ("".equals(appPackageName)) {
      ApplicationInfo appInfo = context.getApplicationInfo();
      appPackageName = appInfo.packageName;

      if (TrackerServiceConstant.HEADSET_TRACKER_PACKAGE_NAME.equals(appPackageName)) {
        clientType = ClientType.HeadsetTracker;
      } else if (TrackerServiceConstant.PARKING_TRACKER_PACKAGE_NAME.equals(appPackageName)) {
        clientType = ClientType.ParkingTracker;
      }

    }
    Log.v(LOG_TAG, "Client type is: " + clientType);
  }

  public static boolean isHeadsetTracker(Context context) {
    init(context);
    return (ClientType.HeadsetTracker.equals(clientType));
  }

  public static boolean isParkingTracker(Context context) {
    init(context);
    return (ClientType.ParkingTracker.equals(clientType));
  }



  public static ClientType getClientType(Context context) {
    init(context);
    return clientType;
  }
}
