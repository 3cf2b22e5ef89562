/*
 * Shows one disconnect notification for whichever client ClientDetector reports, and plays a timed
 * ring alert. One shared instance holds the Context, which setContext must supply before any
 * notify, clear or play call; hasContext lets callers check. Each notify method posts under the
 * same id, then calls playSound when user preferences allow. playSound raises the music stream to
 * the alert volume, counts overlapping alerts, and restores the earlier volume from a timer ten
 * seconds later. setVolume converts between 0–100 percentages and the stream's own steps.
 */
package com.tallelor.bluetoothtracker.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tallelor.bluetoothtracker.R;
import com.tallelor.bluetoothtracker.db.Preferences;
import com.tallelor.bluetoothtracker.service.TrackerServiceConstant;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationHelper {
  /**
   * Both disconnect notifications and clearNotification use this id. A new alert therefore
   * replaces one already shown, and a single cancel removes it.
   */
  private final int DISCONNECTED_NOTIFICATION_ID = 1;
  private Context context;
  private static NotificationHelper theInstance = null;
  private final String LOG_TAG = "NotificationHelper";
  // Alerts whose ring is still playing, and the music volume from before the first of them.
  private int alertsPlaying = 0;
  private float volumeBeforeAlerts;

  private NotificationHelper() {
  }

  /**
   * Created on the first call. Later calls return the same object, keeping the Context set
   * earlier.
   */
  public static NotificationHelper getInstance() {
    if (theInstance == null) {
      theInstance = new NotificationHelper();
    }
    return theInstance;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public boolean hasContext() {
    if (context != null) {
      return true;
    } else {
      return false;
    }
  }

  public void notifyDeviceDisconnected() {
    ClientDetector.ClientType clientType = ClientDetector.getClientType(context);
    // A package matching neither client falls back to the headset notification.
    if (clientType == null) {
      notifyHeadsetDisconnected();
    } else {
      switch (clientType) {
        case HeadsetTracker:
          notifyHeadsetDisconnected();
          break;
        case ParkingTracker:
          notifyVehicleDisconnected();
          break;
      }
    }
  }

  private void notifyHeadsetDisconnected() {
    CharSequence tickerText = context.getString(R.string.headset_disconnected_description);
    CharSequence contentTitle = context.getString(R.string.headset_trackr);
    CharSequence contentText = context.getString(R.string.headset_disconnected);


    // broadcast sent when the notification is tapped
    Intent notificationIntent =
        new Intent(TrackerServiceConstant.ACTION_DISCONNECTED_NOTIFICATION_ACTIVATED);

    PendingIntent contentIntent =
        PendingIntent.getBroadcast(context.getApplicationContext(), 0, notificationIntent, 0);

    // The vibrate pattern is in milliseconds: no delay, 500 on, 200 off, 500 on. Auto-cancel
    // removes the notification when it is tapped.
    Notification notification =
        new NotificationCompat.Builder(context.getApplicationContext()).setContentTitle(
            contentTitle).setContentText(contentText).setTicker(tickerText).setSmallIcon(
            R.drawable.android_app_icon_360_small_360).setLargeIcon(
            BitmapFactory.decodeResource(context.getResources(), R.drawable.android_app_icon_360))
            .setAutoCancel(true).setVibrate(new long[]{0, 500, 200, 500}).setContentIntent(
            contentIntent).getNotification();

    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(DISCONNECTED_NOTIFICATION_ID, notification);

    // Sound plays only when silent mode is off and the stored alert volume is above zero. The
    // notification itself is posted either way.
    boolean silentMode = Preferences.UserInfo.isSilentMode(context);
    int volume = Preferences.DeviceProperties.getPhoneAlertVolume(context);
    if (!silentMode && volume > 0) {
      playSound();
    }
  }

  /**
   * Same steps as the headset version, with the vehicle strings and title instead.
   */
  private void notifyVehicleDisconnected() {
    CharSequence tickerText = context.getString(R.string.vehicle_disconnected_description);
    CharSequence contentTitle = context.getString(R.string.parking_trackr);
    CharSequence contentText = context.getString(R.string.vehicle_disconnected);


    // broadcast sent when the notification is tapped
    Intent notificationIntent =
      new Intent(TrackerServiceConstant.ACTION_DISCONNECTED_NOTIFICATION_ACTIVATED);
    PendingIntent contentIntent =
      PendingIntent.getBroadcast(context.getApplicationContext(), 0, notificationIntent, 0);

    Notification notification =
      new NotificationCompat.Builder(context.getApplicationContext()).setContentTitle(
        contentTitle).setContentText(contentText).setTicker(tickerText).setSmallIcon(
        R.drawable.android_app_icon_360_small_360).setLargeIcon(
        BitmapFactory.decodeResource(context.getResources(), R.drawable.android_app_icon_360))
        .setAutoCancel(true).setVibrate(new long[]{0, 500, 200, 500}).setContentIntent(
        contentIntent).build();



    NotificationManager notificationManager =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(DISCONNECTED_NOTIFICATION_ID, notification);

    boolean silentMode = Preferences.UserInfo.isSilentMode(context);
    int volume = Preferences.DeviceProperties.getPhoneAlertVolume(context);
    if (!silentMode && volume > 0) {
      playSound();
    }
  }

  public void clearNotification() {
    Log.v(LOG_TAG, "clearNotification()");
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(DISCONNECTED_NOTIFICATION_ID);
  }

  public void playSound() {
    Log.v(LOG_TAG, "playSound()");
    final MediaPlayer mp = MediaPlayer.create(context, R.raw.notification_ring);
    if (mp == null) {
      Log.e(LOG_TAG, "media player is null");
    } else {
      mp.setLooping(true);
      //alert volume is a percentage 0-100
      int desiredVolPercentage = Preferences.DeviceProperties.getPhoneAlertVolume(context);
      // setVolume returns the stream level from before the change, as a percentage.
      final float previousVolume =
          setVolume(context, AudioManager.STREAM_MUSIC, desiredVolPercentage);
      synchronized (this) {
        // Only the first of overlapping alerts saves the earlier level, because a later one would
        // read back the alert volume already set. Example with a 15-step stream at level 5 and a
        // 60% alert: alert one saves 33.3 and sets 9 steps. Alert two reads back 60 and does not
        // save it. When both have stopped, 33.3 is restored.
        if (alertsPlaying++ == 0) {
          volumeBeforeAlerts = previousVolume;
        }
      }
      mp.start();

      //schedule 10 sec timer to shut off ringing
      final Timer timer = new Timer();
      // Each alert gets its own Timer. timer.cancel() runs after the task even when stopping the
      // player throws, so the timer thread ends.
      timer.schedule(new TimerTask() {

        @Override
        public void run() {
          try {
            if (mp != null) {
              // The volume is put back only after the player is stopped and released, and only
              // once the last of overlapping alerts has stopped.
              mp.reset();
              mp.release();
              //put volume back after shut off mp
              synchronized (NotificationHelper.this) {
                if (--alertsPlaying == 0) {
                  setVolume(context, AudioManager.STREAM_MUSIC, volumeBeforeAlerts);
                }
              }
            }
          } catch (Exception e1) {
            Log.w(LOG_TAG, "Failed to stop media");
          }
          timer.cancel();
        }

      }, 10000);
    }
  }

  //sets audio stream volume at 0 - 100
  private float setVolume(Context context, int streamType, float volume) {
    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    float maxAudioVolume = audio.getStreamMaxVolume(streamType);
    // Example: max 15 and volume 60 give round(0.6 × 15) = 9 steps. A current level of 5 is
    // reported as 5 / 15 × 100 = 33.3, and passing 33.3 back rounds to 5 again.
    int volToSet = Math.round((volume / 100) * maxAudioVolume);
    // Read before setStreamVolume, otherwise it would return the level just set.
    float previousVolume = (audio.getStreamVolume(streamType) / maxAudioVolume) * 100;
    // Flags 0 changes the level without showing the system volume UI.
    audio.setStreamVolume(streamType, volToSet, 0);
    Log.v(LOG_TAG,
          "Max volume: " + maxAudioVolume + " volume to set: " + volToSet + " previous volume: "
          + previousVolume);
    return previousVolume;
  }
}
