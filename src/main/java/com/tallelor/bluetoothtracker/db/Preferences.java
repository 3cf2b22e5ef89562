/*
 * Stores the app's settings and device choice as key-value pairs in one private SharedPreferences
 * file named by PREFS_NAME. Every static helper in UserInfo and DeviceProperties opens that file
 * through getSharedPreferences, so all of them read and write the same values whichever Context is
 * passed. Writes go through apply, which updates the in-memory values at once and saves to disk in
 * the background. Each key has a reader that supplies a default when the key is absent, and
 * several keys also have a remove call that brings that default back.
 */
package com.tallelor.bluetoothtracker.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class Preferences {
    public static final String PREFS_NAME = "com.tallelor.headsettrackr";

    /**
     * MODE_PRIVATE limits the file to this app, and going through the application context makes
     * the result the same whichever Activity or Service calls it.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Context context;
    private SharedPreferences prefs;
    /**
     * Binds the same file the static helpers use, so an instance and the static calls share one
     * set of values.
     */
    public Preferences(Context context) {
        this.context = context;
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Use count, first-run and dialog flags, and the sound and crowd-GPS switches, all kept as
     * top-level keys in the shared file.
     */
    public static class UserInfo {

        public static final String KEY_USE_COUNT = "com.tallelor.headsettrackr.pref.app_use_count";
        public static final String KEY_REGISTER = "isregistered";
        public static final boolean DEFAULT_DIALOG = false;
        public static final long DEFAULT_VALUE = 0l;

        public static final String KEY_DIALOG = "isdialogshown";

        public static final String KEY_SOUND_ENABLED = "issoundenabled";
        public static final String KEY_CROWD_ENABLED_KEY = "crowdenabled";

        public static long getUses(final Context context) {
            return getSharedPreferences(context).getLong(KEY_USE_COUNT, DEFAULT_VALUE);
        }

        /**
         * Reads the stored count and writes it back one higher, so an absent key starts at
         * DEFAULT_VALUE 0 and becomes 1, and a stored 4 becomes 5; the read and the write are two
         * separate steps.
         */
        public static void incrementUses(final Context context) {
            SharedPreferences prefs = getSharedPreferences(context);
            long count = prefs.getLong(KEY_USE_COUNT, DEFAULT_VALUE);
            Editor edit = getSharedPreferences(context).edit();
            edit.putLong(KEY_USE_COUNT, ++count);
            edit.apply();
        }

        public static boolean dialogShown(final Context context) {
            return getSharedPreferences(context).getBoolean(KEY_DIALOG, DEFAULT_DIALOG);
        }

        /**
         * Only ever sets the flag to true, and nothing in this class removes KEY_DIALOG, so once
         * this is called dialogShown keeps returning true.
         */
        public static void setDialogShown(final Context context) {
            Editor edit = getSharedPreferences(context).edit();
            edit.putBoolean(KEY_DIALOG, true);
            edit.apply();
        }

        public static void setRegistered(final Context context) {
            getSharedPreferences(context).edit().putBoolean(KEY_REGISTER, true).apply();
        }

        /**
         * Returns the KEY_SOUND_ENABLED value written by toggleSilentMode, and true when nothing
         * is stored or after resetSilentMode.
         */
        public static boolean isSilentMode(final Context context) {
            return getSharedPreferences(context).getBoolean(KEY_SOUND_ENABLED, true);
        }

        public static void toggleSilentMode(final Context context, boolean enabled) {
            Editor edit = getSharedPreferences(context).edit();
            edit.putBoolean(KEY_SOUND_ENABLED, enabled);
            edit.apply();
        }

        public static void resetSilentMode(final Context context) {
            getSharedPreferences(context).edit().remove(KEY_SOUND_ENABLED).apply();
        }

        /**
         * Defaults to true, so crowd GPS counts as on until toggleCrowdGps stores false;
         * resetCrowdGps removes the key and brings back true.
         */
        public static boolean crowdGpsEnabled(final Context context) {
            return getSharedPreferences(context).getBoolean(KEY_CROWD_ENABLED_KEY, true);
        }

        public static void toggleCrowdGps(final Context context, boolean enabled) {
            Editor edit = getSharedPreferences(context).edit();
            edit.putBoolean(KEY_CROWD_ENABLED_KEY, enabled);
            edit.apply();
        }

        public static void resetCrowdGps(final Context context) {
            getSharedPreferences(context).edit().remove(KEY_CROWD_ENABLED_KEY).apply();
        }

        /**
         * The first run lasts until KEY_REGISTER is true: setRegistered and setHasBeenRun(context,
         * true) both end it, and setHasBeenRun(context, false) starts it again.
         */
        public static boolean isInitialRun(final Context context) {
            SharedPreferences prefs = getSharedPreferences(context);
            boolean registered = prefs.getBoolean(KEY_REGISTER, false);
            return !registered;
        }

        public static void setHasBeenRun(final Context context, boolean hasBeenRun) {
            final SharedPreferences prefs = getSharedPreferences(context);
            prefs.edit().putBoolean(KEY_REGISTER, hasBeenRun).apply();
        }
    }

    /**
     * Details of the single chosen device: an added flag, its name and address, and two alert
     * volumes.
     */
    public static class DeviceProperties {

        public static final String KEY_ADDED_DEVICE = "hasaddeddevice";

        public static final String KEY_DEVICE_NAME = "com.tallelor.headsettrackr.devicename";

        public static final String KEY_DEVICE_ADDRESS = "deviceaddress";

        public static final String KEY_PHONE_ALERT_VOLUME = "com.tallelor.bluetoothtracker.settings.PHONE_ALERT_VOLUME";
        public static final String KEY_DEVICE_ALERT_VOLUME = "com.tallelor.bluetoothtracker.settings.DEVICE_ALERT_VOLUME";

        public static void addDevice(final Context context) {
            Editor edit = getSharedPreferences(context).edit();
            edit.putBoolean(KEY_ADDED_DEVICE, true);
            edit.apply();
        }

        /**
         * Clears only the added flag; the stored name, address and volumes stay until their own
         * remove calls.
         */
        public static void removeDevice(final Context context) {
            getSharedPreferences(context).edit().remove(KEY_ADDED_DEVICE).apply();
        }

        public static boolean hasDevice(final Context context) {
            return getSharedPreferences(context).getBoolean(KEY_ADDED_DEVICE, false);
        }

        /**
         * Returns the caller's def when no name is stored, so each call site chooses its own
         * fallback.
         */
        public static String getDeviceName(final Context context, final String def) {
            return getSharedPreferences(context).getString(KEY_DEVICE_NAME, def);
        }

        public static void setDeviceName(final Context context, String deviceName) {
            getSharedPreferences(context).edit()
                    .putString(KEY_DEVICE_NAME, deviceName)
                    .apply();
        }

        public static void removeDeviceName(final Context context) {
            getSharedPreferences(context).edit()
                    .remove(KEY_DEVICE_NAME)
                    .apply();
        }

        /**
         * Returns null when no address is stored, so callers must check before using it.
         */
        public static String getDeviceAddress(final Context context) {
            return getSharedPreferences(context).getString(KEY_DEVICE_ADDRESS, null);
        }

        public static void setDeviceAddress(final Context context, String deviceAddress) {
            getSharedPreferences(context).edit()
                    .putString(KEY_DEVICE_ADDRESS, deviceAddress)
                    .apply();
        }

        public static void removeDeviceAddress(final Context context) {
            getSharedPreferences(context).edit()
                    .remove(KEY_DEVICE_ADDRESS)
                    .apply();
        }

        /**
         * Stores vol as given, with no range check; getPhoneAlertVolume returns 100 when the key
         * is absent or after removePhoneAlertVolume.
         */
        public static void setPhoneAlertVolume(final Context context, int vol) {
            getSharedPreferences(context).edit()
                    .putInt(KEY_PHONE_ALERT_VOLUME, vol)
                    .apply();
        }

        public static int getPhoneAlertVolume(final Context context) {
            SharedPreferences prefs = getSharedPreferences(context);
            return prefs.getInt(KEY_PHONE_ALERT_VOLUME, 100);
        }

        public static void removePhoneAlertVolume(final Context context) {
            getSharedPreferences(context).edit().remove(KEY_PHONE_ALERT_VOLUME).apply();
        }


        /**
         * Same scheme as the phone volume: stored as given, 100 when absent, and the default
         * restored by removeDeviceAlertVolume.
         */
        public static void setDeviceAlertVolume(final Context context, int vol) {
            getSharedPreferences(context).edit().putInt(KEY_DEVICE_ALERT_VOLUME, vol).apply();
        }

        public static int getDeviceAlertVolume(final Context context) {
            SharedPreferences prefs = getSharedPreferences(context);
            return prefs.getInt(KEY_DEVICE_ALERT_VOLUME, 100);
        }

        public static void removeDeviceAlertVolume(final Context context) {
            getSharedPreferences(context).edit()
                    .remove(KEY_DEVICE_ALERT_VOLUME)
                    .apply();
        }
    }
}
