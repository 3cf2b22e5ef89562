/*
 * Shows one paired Bluetooth device on a map, tracks whether it is connected, and can play a
 * looping alert sound through it. onCreate picks the bonded device whose name matches the stored
 * preference and registers a receiver for connection and status broadcasts. onStart binds the
 * tracker service and sets up the map, and once the service is bound, onBind syncs the connection
 * state and places the last persisted location. The shared fields connected, myDevice, myLocation
 * and location feed updateDeviceConnection, updateDeviceLocation and the info window adapter. The
 * receiver is registered in onCreate and unregistered in onDestroy, and the service is bound in
 * onStart and unbound in onStop.
 */
package com.tallelor.headsettrackr.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tallelor.bluetoothtracker.db.LocationRow;
import com.tallelor.bluetoothtracker.db.Preferences;
import com.tallelor.bluetoothtracker.db.TrackerServicePersistenceHelper;
import com.tallelor.bluetoothtracker.service.TrackerService;
import com.tallelor.bluetoothtracker.service.TrackerServiceBinder;
import com.tallelor.bluetoothtracker.service.TrackerServiceConstant;
import com.tallelor.headsettrackr.R;
import com.tallelor.headsettrackr.dialog.TrackRAlertDialog;
import com.tallelor.headsettrackr.fragment.SettingsFragment;
import com.tallelor.headsettrackr.helper.AnalyticsConstants;
import com.tallelor.headsettrackr.util.AnalyticsHelper;
import com.tallelor.headsettrackr.util.CheckUserAndItemsTask;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Tracking screen for devices.
 * Currently just used as Header tracking screen.
 */
public class HomeActivity extends AppCompatActivity implements GoogleMap.OnMarkerClickListener {

    private static final String LOG_TAG = HomeActivity.class.getSimpleName();
    /**
     * Market URI opened by the positive button of the rating dialog.
     */
    public static final String URL_STORE = "market://details?id=com.tallelor.headsettrackr";
    private MapFragment mapFragment;
    private UiSettings settings;
    /**
     * Marker at the device's last placed location; updateDeviceLocation removes it and adds a new
     * one on each accepted location, so at most one is on the map.
     */
    private Marker deviceMarker;
    private GoogleMap googleMap;
    /**
     * Bonded device whose name matches the stored name, set in onCreate; if none matches it stays
     * null until onBind takes the first device the service tracks.
     */
    private BluetoothDevice myDevice;
    /**
     * Last location given to updateDeviceLocation or LocationUpdate; updateDeviceConnection
     * reformats it into location so the info window text stays current.
     */
    private Location myLocation;
    private TrackerServicePersistenceHelper trackerServicePersistenceHelper;
    private TrackerServiceBinder trackerServiceBinder;
    /**
     * Current connection state, read by the ring toggle, stopRing's icon choice, the info window
     * title and the marker icon.
     */
    private boolean connected = false;
    /**
     * Formatted local date and time of the last location, appended to the info window title when
     * the device is disconnected.
     */
    private String location;
    private TextView textDeviceName;
    private TextView textDeviceConnected;
    private LocationManager locationManager;
    private ImageView connectedIcon;
    private AudioManager audioManager;
    private MediaPlayer mp;
    /**
     * Music stream volume in percent before ringing began, returned by setVolume and restored by
     * stopRing.
     */
    private float previousVolume;
    /**
     * startDeviceRing treats a non-null value as "ringing" and stops instead of starting; stopRing
     * clears it when it tears down the player.
     */
    private AnimationDrawable ringAnimation = null;
    private DrawerLayout drawer;
    /**
     * Saved and restored with the instance state together with connected.
     */
    private boolean isRinging = false;
    /**
     * Created during construction on the main thread, so ringRunnable runs on the main looper.
     */
    private Handler handler = new Handler();
    private long numberOfUses;
    private boolean ratingDialogShown = false;
    private AnalyticsHelper analyticsHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        analyticsHelper = new AnalyticsHelper(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.empty);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.button_upleft);
        // drawer is only assigned further down in onCreate, but a click can only arrive after
        // onCreate returns.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                drawer.openDrawer(Gravity.LEFT);
            }
        });

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        textDeviceName = (TextView) findViewById(R.id.headset);
        textDeviceConnected = (TextView) findViewById(R.id.text_connected);
        connectedIcon = (ImageView) findViewById(R.id.connected_icon);

        // Shared helper used here for persisted connection status, locations and tracking status.
        trackerServicePersistenceHelper = TrackerServicePersistenceHelper.getInstance(getApplicationContext());

        // Register receiver for intents from tracker service.
        IntentFilter intentFilter = new IntentFilter();
        // The service's status broadcast carries a location extra; the ACL actions fire for any
        // device and are filtered by address in the receiver.
        intentFilter.addAction(TrackerServiceConstant.ACTION_DEVICE_STATUS);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(broadcastReceiver, intentFilter);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Get our name from user prefs and set it in the header portion of the screen
        final String deviceName = Preferences.DeviceProperties.getDeviceName(this,
                getResources().getString(R.string.my_headset));
        // The full stored name is shown here, while onDrawerClosed shows it trimmed to 20
        // characters.
        textDeviceName.setText(deviceName);
        analyticsHelper.addEvent(AnalyticsConstants.HOME_SCREEN_CATEGORY,
                AnalyticsConstants.HOME_SCREEN_HEADSET_NAME, deviceName);

        numberOfUses = Preferences.UserInfo.getUses(this);

        // Find the bonded device that matches the stored name
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Only paired devices are searched. If none has the stored name, myDevice stays null and
        // onBind falls back to the service's tracked list.
        Set<BluetoothDevice> deviceSet = adapter.getBondedDevices();

        for(BluetoothDevice device : deviceSet) {
            // Calling equals on the stored name keeps this from throwing when a device reports a
            // null name.
            if(deviceName.equals(device.getName())) {
                myDevice = device;
                break;
            }
        }

        // Persisted status gives an initial state before the service is bound; onBind overwrites
        // it with the service's answer.
        connected = trackerServicePersistenceHelper.getConnectionStatus(myDevice);
        updateDeviceConnection(connected);

        if(connected) {
            // Network provider, 1000 ms minimum interval, 0 m minimum distance; LocationUpdate
            // unregisters itself after the first non-null fix, so this is a one-shot request.
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    1000,
                    0,
                    new LocationUpdate());
        }

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Only the close callback does any work; the other three are empty.
        drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Let the Settings fragment know that the drawer has been closed
                SettingsFragment fragment = (SettingsFragment) getFragmentManager()
                        .findFragmentById(R.id.left_drawer);
                // The settings fragment is notified first, then the header name is read again
                // because the drawer may have changed it.
                fragment.resetRandomString();
                // Refresh the device name in the header in case it got changed
                textDeviceName.setText(trimDeviceName(Preferences.DeviceProperties.getDeviceName(HomeActivity.this,
                        getResources().getString(R.string.my_headset))));
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bound on every start and paired with unbindService in onStop.
        bindTrackerService();

        // A null map means the map is not available, and the activity finishes instead of
        // continuing without one.
        googleMap = mapFragment.getMap();

        if (googleMap == null) {
            Toast.makeText(this, "Google Map not available. Do you have Google Play Services?"
                    , Toast.LENGTH_LONG).show();
            finish();
        } else {
            // This is to set the style the popup box on the map appears
            googleMap.setInfoWindowAdapter(new WindowAdapter());

            // Disable most map gestures, keep zoom, scroll and rotate.
            settings = googleMap.getUiSettings();

            // Everything is switched off first and then three gestures are switched back on, so
            // only zoom, scroll and rotate remain. Doing it in the other order would undo them.
            settings.setAllGesturesEnabled(false);
            settings.setZoomControlsEnabled(false);
            settings.setCompassEnabled(false);
            settings.setZoomGesturesEnabled(true);
            settings.setScrollGesturesEnabled(true);
            settings.setRotateGesturesEnabled(true);

            googleMap.setOnMarkerClickListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the binding made in onStart; the ServiceConnection is not told of disconnection
        // here, so trackerServiceBinder keeps its last value.
        unbindService(connection);
    }

    /**
     * Clears the service's state, marks the device as not tracked, then removes every stored
     * device preference and resets the silent mode and crowd GPS flags. Needs trackerServiceBinder
     * to be set, so it can only run after the service has been bound.
     */
    public void removeDevice() {
        trackerServiceBinder.clear();
        trackerServicePersistenceHelper.persistTrackingStatus(myDevice, false);
        Preferences.DeviceProperties.removeDevice(this);
        Preferences.DeviceProperties.removeDeviceName(this);
        Preferences.DeviceProperties.removeDeviceAddress(this);
        Preferences.DeviceProperties.removeDeviceAlertVolume(this);
        Preferences.DeviceProperties.removePhoneAlertVolume(this);
        Preferences.UserInfo.resetSilentMode(this);
        Preferences.UserInfo.resetCrowdGps(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys "ringing" and "connected" must match those read in onRestoreInstanceState.
        savedInstanceState.putBoolean("ringing", isRinging);
        savedInstanceState.putBoolean("connected", connected);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isRinging = savedInstanceState.getBoolean("ringing");
        connected = savedInstanceState.getBoolean("connected");
        // Only the icon is restored; mp and ringAnimation stay null, so the next tap starts a
        // fresh ring instead of stopping one.
        if (isRinging && connected) {
            connectedIcon.setImageResource(R.drawable.home_animation);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it can leave the activity.
        if (drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts ringing through the headset, or stops it if it is already ringing.
     *
     * @param view View
     */
    public void onClick(final View view) {
        // Toggle: with a ring running this stops it whatever the connection state; otherwise it
        // only starts one if connected.
        startDeviceRing(connected);
    }

    /**
     * Stops the sound the headset is making
     */
    private void stopRing() {
        try {
            // Does nothing when no player exists, so the disconnect and onDestroy paths can call
            // it unconditionally.
            if (mp != null) {
                mp.reset();
                mp.release();
                mp = null;
                isRinging = false;
                // Restores the music stream volume captured when the ring started.
                setVolume(AudioManager.STREAM_MUSIC, previousVolume);
                // After stopping, the icon reflects the current connection: the volume button when
                // connected, the gray ring when not.
                connectedIcon.setImageResource(connected ? R.drawable.button_volume : R.drawable.grayring_360);
                ringAnimation = null;
            }
        } catch (Exception e) {
            // Any exception during teardown is logged and swallowed.
            Log.w(LOG_TAG, "Failed to stop media player");
        }
    }

    /**
     * Plays the ring sound through the headset, or stops it if it is already playing
     *
     * @param isConnected boolean to denote whether or the device is connected
     */
    private void startDeviceRing(final boolean isConnected) {
        // A null ringAnimation means no ring is running, so start one; otherwise stop the current
        // one.
        if (ringAnimation == null) {
            if (isConnected) {
                isRinging = true;
                // The player is created before the audio route is checked and released again if
                // neither A2DP nor SCO is on.
                mp = MediaPlayer.create(this, R.raw.notification_ring);
                mp.setLooping(true);
                // Alert volume is a percentage; setVolume scales it to the stream's range.
                float volume = Preferences.DeviceProperties.getDeviceAlertVolume(this);
                Log.v(LOG_TAG, "Playing sound volume: " + volume +
                        " sco: " + audioManager.isBluetoothScoOn() +
                        " a2dp:" + audioManager.isBluetoothA2dpOn());

                if (audioManager.isBluetoothA2dpOn()
                        || audioManager.isBluetoothScoOn()) {
                    // The returned previous volume is kept so stopRing can put the stream back.
                    previousVolume = setVolume(AudioManager.STREAM_MUSIC, volume);
                    mp.start();
                    connectedIcon.setImageResource(R.drawable.home_animation);
                    // The cast requires home_animation to be an animation drawable; the drawable
                    // is read back from the view so the running animation is the one shown.
                    ringAnimation = (AnimationDrawable) connectedIcon.getDrawable();
                    ringAnimation.start();
                } else {
                    // Nothing is played and ringAnimation stays null, so the next tap tries again
                    // from scratch.
                    Log.w(LOG_TAG, "a2dp and sco are not on");
                    mp.release();
                    mp = null;
                    isRinging = false;
                }
            }
        } else {
            stopRing();
        }
    }

    /**
     * Sets the volume of the given stream, also passing it to AudioManager.setMode
     *
     * @param mode   audio stream, also used as the AudioManager mode
     * @param volume volume to set, in percent of the stream's maximum
     * @return the previous volume of the stream, in percent
     */
    private float setVolume(final int mode, final float volume) {
        float previousVolume;
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The mode argument is passed both to setMode and as the stream type for every volume
        // call; callers pass AudioManager.STREAM_MUSIC.
        audioManager.setMode(mode);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        // Example: max 15 and volume 60 give round(0.6 × 15) = 9; a current level of 5 gives a
        // previous volume of 5 / 15 × 100 ≈ 33.3 percent.
        final float max = audioManager.getStreamMaxVolume(mode);
        final int volumeToSet = Math.round((volume / 100f) * max);
        final float currentVolume = audioManager.getStreamVolume(mode);
        previousVolume = (currentVolume / max) * 100f;
        // Flags 0 set the level without showing the system volume UI or playing a sound.
        audioManager.setStreamVolume(mode, volumeToSet, 0);

        Log.v(LOG_TAG, "Max volume: " + max +
                " volume to set: " + volumeToSet +
                " previous volume: " + previousVolume);
        // Mode and SCO are reset after the level is set, so only the stream volume change outlasts
        // this call.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        return previousVolume;
    }

    @Override
    public void onResume() {
        super.onResume();
        final CheckUserAndItemsTask checkUserAndItemsTask = new CheckUserAndItemsTask(this);
        // A new task is created on every resume.
        checkUserAndItemsTask.execute();

        // The rating dialog appears once the stored use count exceeds 5 and it has not been shown
        // before.
        if (Preferences.UserInfo.getUses(this) > 5 && !Preferences.UserInfo.dialogShown(this)) {
            showRateDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any ring, which releases the player and restores the volume, cancels polling, then
        // unregisters the receiver registered in onCreate.
        stopRing();
        handler.removeCallbacks(ringRunnable);
        unregisterReceiver(broadcastReceiver);
    }

    // Called when an intent is broadcasted. In this case when a device connects or disconnects,
    // or the tracker service reports its location.
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Bundle extras;

            Log.v(LOG_TAG, "Receiving intent : " + intent.getAction());

            extras = intent.getExtras();
            BluetoothDevice device = null;

            // ACL broadcasts carry the device in EXTRA_DEVICE; intents without it leave device
            // null, and the address checks below skip them.
            if (extras != null && extras.get(BluetoothDevice.EXTRA_DEVICE) != null) {
                device = (BluetoothDevice) extras.get(BluetoothDevice.EXTRA_DEVICE);
            }

            // Update the device and its location when a device's status is updated
            if (TrackerServiceConstant.ACTION_DEVICE_STATUS.equals(intent.getAction())) {
                // A status broadcast without a location extra leaves the map unchanged.
                Location location = (Location) extras.get(TrackerServiceConstant.EXTRA_LOCATION);

                if (location != null) {
                    updateDeviceLocation(location);
                }

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // Adapter state changes are only logged; connection changes come from the ACL
                // actions.
                Log.v(LOG_TAG, "Action state changed");
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                Log.v(LOG_TAG, "Device connected " +
                        (device != null ? device.getName() : null));

                if (device != null && myDevice != null) {
                    // Matching is by hardware address, so connections of other paired devices are
                    // ignored.
                    if (device.getAddress().equals(myDevice.getAddress())) {
                        updateDeviceConnection(true);
                    }
                }
                // If the device (as in whatever it was paired in Android Bluetooth settings) disconnects we need to account for it
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Log.v(LOG_TAG, "Device disconnected " +
                        (device != null ? device.getName() : null));

                if (device != null && myDevice != null
                        && device.getAddress().equals(myDevice.getAddress())) {
                    // Same address match as on connect; other devices disconnecting leave the
                    // state alone.
                    updateDeviceConnection(false);
                }
            }
        }
    };

    /**
     * Formats the fix time with the user's locale date and time formats and joins them with a
     * space.
     */
    private String getLocalTime(final Location location) {
        final DateFormat date = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        final DateFormat time = android.text.format.DateFormat.getTimeFormat(getApplicationContext());


        final String dateString = date.format(location.getTime());
        final String timeString = time.format(location.getTime());
        return dateString + " " + timeString;
    }

    /**
     * Central connection state change: updates the flag, the label, the marker icon and info
     * window, and starts or cancels the audio-route polling.
     */
    private void updateDeviceConnection(final boolean isConnected) {
        connected = isConnected;
        textDeviceConnected.setText(isConnected ? R.string.connected : R.string.disconnected);

        // A marker exists only after a location has been placed, so before that only the label and
        // icon change.
        if(deviceMarker != null) {
            if (myLocation != null) {
                // Reformats the last time so the disconnected info window shows when the device
                // was last seen.
                location = getLocalTime(myLocation);
            }
            deviceMarker.setIcon(BitmapDescriptorFactory.fromResource(
                    isConnected ? R.drawable.pin_connected : R.drawable.pin_disconnected));
            // Showing the window again makes the map call WindowAdapter.getInfoWindow, whose title
            // depends on the new connected value.
            deviceMarker.showInfoWindow();
        }
        if (!isConnected) {
            // Losing the connection ends any ring, restoring the volume and releasing the player.
            stopRing();
        }
        if (isConnected) {
            // Polling switches the icon to the volume button once Bluetooth audio is up; on
            // disconnect polling stops and the gray ring is shown.
            handler.post(ringRunnable);
        } else {
            handler.removeCallbacks(ringRunnable);
            connectedIcon.setImageResource(R.drawable.grayring_360);
        }
    }

    private void updateDeviceLocation(final Location location) {
        if (location == null) {
            Log.w(LOG_TAG, "tried to update null location");
            return;
        }
        // myLocation is updated before the zero check, so a (0, 0) fix still changes it but does
        // not move the marker.
        myLocation = location;
        Log.v(LOG_TAG, "updating device location: " + location);
        final LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
        // Latitude and longitude both exactly 0 are treated as no fix and ignored.
        if ((pos.latitude == 0) && (pos.longitude == 0)) {
            return;
        }

        if (deviceMarker != null) {
            deviceMarker.remove();
        }
        // Each accepted location is persisted with its own fix time, including ones just read back
        // from the database in onBind.
        trackerServicePersistenceHelper.persistLocation(myDevice, location, location.getTime());
        this.location = getLocalTime(location);

        deviceMarker = googleMap.addMarker(new MarkerOptions()
                .position(pos));

        // Set the icon based on connected status (green or gray icon).
        final int iconId = connected ? R.drawable.pin_connected : R.drawable.pin_disconnected;
        deviceMarker.setIcon(BitmapDescriptorFactory.fromResource(iconId));
        // Hidden while the camera moves; GoogleMapCallback.onFinish shows it when the animation
        // completes.
        deviceMarker.hideInfoWindow();

        // Animate Map (zoom and tilt) to new marker location, then show info window.
        final CameraPosition cameraPosition =
                new CameraPosition.Builder()
                        .target(pos)
                        .tilt(45.0f)
                        .zoom(18.0f)
                        .build();

        // Moves to the marker at zoom 18 and 45 degree tilt; a cancelled animation leaves the info
        // window hidden.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMapCallback());
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        marker.hideInfoWindow();
        // Returning false lets the map apply its default click behaviour, moving the camera to the
        // marker and opening its info window.
        return false;
    }

    /**
     * Converts a location row to a location, or null if the row is null.
     */
    private Location getLocationFromRow(final LocationRow row) {
        if (row == null) {
            return null;
        }

        // Only latitude, longitude and time are copied; the provider name is empty.
        final Location location = new Location("");
        location.setLatitude(row.getLat());
        location.setLongitude(row.getLon());
        location.setTime(row.getTime());
        return location;
    }

    /**
     * Called once the tracker service is bound. Syncs the connection status and shows the
     * last known location of the device.
     */
    private void onBind() {
        Log.v(LOG_TAG, "onBind" + myDevice);

        // Passing the list on the service, the device to track.
        if (connected && myDevice != null) {
            // Hands the device to the service as confirmed for tracking before its status is
            // queried.
            trackerServiceBinder.deviceConnected(myDevice, TrackerServiceConstant.TRACKING_CONFIRMED);
        }

        // Getting most recent location and updating map with it.
        try {
            if (myDevice != null) {
                // The service's status overrides the persisted value read in onCreate.
                connected = trackerServiceBinder.getConnectionStatus(myDevice);
            }

            updateDeviceConnection(connected);

            // Get the last known location from the DB
            final LocationRow locationRow = trackerServicePersistenceHelper.getMostRecentLocation(myDevice);
            final Location location = getLocationFromRow(locationRow);
            if (location != null) {
                Log.v(LOG_TAG, "location: " + location);
                updateDeviceLocation(location);
            } else {
                Log.v(LOG_TAG, "location is null");
            }
            Log.v(LOG_TAG, "Connected: " + connected);
        } catch (final Exception e) {
            // Any failure in the status or location lookup is printed and the remaining steps
            // still run.
            e.printStackTrace();
        }

        if (connected && myDevice != null) {
            // Repeated with the status the service just returned.
            trackerServiceBinder.deviceConnected(myDevice, TrackerServiceConstant.TRACKING_CONFIRMED);
        }

        // Otherwise use the first device tracked by the service as "my" device.
        if (myDevice == null) {
            final Bundle bundle = trackerServiceBinder.getTrackedDevices();
            if (bundle != null) {
                ArrayList<BluetoothDevice> list =
                        (ArrayList<BluetoothDevice>) bundle.get(TrackerServiceConstant.EXTRA_DEVICE_LIST);
                Iterator<BluetoothDevice> iterator = list.iterator();
                // Only the first tracked device is used; an empty list leaves myDevice null.
                if (iterator.hasNext()) {
                    final BluetoothDevice device = iterator.next();
                    myDevice = device;
                    final LocationRow locationRow = trackerServicePersistenceHelper.getMostRecentLocation(myDevice);
                    final Location location = getLocationFromRow(locationRow);
                    if (location != null) {
                        Log.v(LOG_TAG, "location: " + location);
                        myLocation = location;
                        updateDeviceLocation(location);
                    } else {
                        Log.v(LOG_TAG, "location is null");
                    }
                    try {
                        // On failure the previous connected value is kept and still applied below.
                        connected = trackerServiceBinder.getConnectionStatus(device);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }

                    updateDeviceConnection(connected);
                }
                Log.v(LOG_TAG, "My device: " + myDevice);
            }
        }
    }

    /**
     * Connection to the tracker service
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            Log.v(LOG_TAG, "onServiceConnected()");
            // The cast requires the service to return a TrackerServiceBinder from onBind; onBind
            // here then runs all syncing with the fresh binder.
            trackerServiceBinder = (TrackerServiceBinder) service;
            onBind();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            Log.v(LOG_TAG, "onServiceDisconnected()");
            // Calls through trackerServiceBinder, such as removeDevice, need the connection to be
            // re-established after this.
            trackerServiceBinder = null;
        }
    };

    /**
     * Binds to the Bluetooth tracker service
     */
    private void bindTrackerService() {
        Log.v(LOG_TAG, "bindTrackerService()");
        final Intent intent = new Intent(this, TrackerService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the binding lasts until onStop
        // unbinds.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Polls until Bluetooth audio (SCO or A2DP) is on, then shows the volume button
     */
    private Runnable ringRunnable = new Runnable() {
        public void run() {
            // With no AudioManager the check is retried after 10 seconds.
            if (audioManager == null) {
                // Re-run every 10 seconds if null
                handler.postDelayed(this, 10000);
            } else {
                if (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn()) {
                    // Once Bluetooth audio is on, polling stops and the volume button replaces the
                    // gray ring.
                    handler.removeCallbacks(this);

                    // The handler already runs on the main thread, where runOnUiThread executes
                    // the runnable immediately.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectedIcon.setImageResource(R.drawable.button_volume);
                        }
                    });
                } else {
                    // Checks every 500 ms until Bluetooth audio comes up or
                    // updateDeviceConnection(false) or onDestroy removes the callbacks.
                    handler.postDelayed(this, 500);
                }
            }
        }
    };

    /**
     * Simple method to trim the name that appears under the header if the name is too long
     * @param name Name of the device
     * @return The trimmed name of the device.
     */
    private String trimDeviceName(String name) {
        String editedName = name;
        // A 25-character name becomes its first 20 characters; names of 20 or fewer are returned
        // unchanged.
        if (name.length() > 20) {
            editedName = name.substring(0, 20);
        }
        return editedName;
    }

    private void showRateDialog() {
        // Marked as shown before the dialog is displayed, so later resumes skip it whichever
        // button is pressed.
        Preferences.UserInfo.setDialogShown(this);
        TrackRAlertDialog trackrAlertDialog = new TrackRAlertDialog();
        trackrAlertDialog.setTitle(getString(R.string.review));
        trackrAlertDialog.setMessage(getString(R.string.review_subtext));
        trackrAlertDialog.setPositiveButton(getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The market URI opens the app's store page and an analytics event records
                        // the choice.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(URL_STORE)));

                        analyticsHelper.addEvent(AnalyticsConstants.HOME_SCREEN_CATEGORY,
                                AnalyticsConstants.HOME_SCREEN_RATING,
                                AnalyticsConstants.HOME_SCREEN_RATING_TAKEN);
                    }
                });

        trackrAlertDialog.setNegativeButton(getString(R.string.no_thanks),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        analyticsHelper.addEvent(AnalyticsConstants.HOME_SCREEN_CATEGORY,
                                AnalyticsConstants.HOME_SCREEN_RATING,
                                AnalyticsConstants.HOME_SCREEN_RATING_CLOSED);
                        // The negative choice is recorded in analytics before the dialog is
                        // dismissed.
                        dialog.dismiss();
                    }
                });

        // Shown without a fragment tag.
        trackrAlertDialog.show(getFragmentManager(), null);
    }

    /**
     * Class that defines the window that comes up when one clicks on the marker on the map
     */
    private class WindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker marker) {

            // getInfoWindow supplies the whole window frame, so getInfoContents returning null is
            // never consulted for these markers.
            View v = getLayoutInflater().inflate(R.layout.window_for_marker, null);

            TextView windowTitle = (TextView) v.findViewById(R.id.window_title);

            // Connected shows "current location"; disconnected appends the stored time string,
            // which is the text "null" if no location was ever formatted.
            if (connected) {
                windowTitle.setText(getResources().getString(R.string.current_location));
            } else {
                windowTitle.setText(getResources().getString(R.string.previous_location_with_colon)
                        + " " + location);
            }

            return v;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    /**
     * Completion callback for the camera animation in updateDeviceLocation.
     */
    private class GoogleMapCallback implements GoogleMap.CancelableCallback {
        @Override
        public void onFinish() {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "map animate onFinish");
            }

            if(deviceMarker != null){
                // The info window hidden before the animation is shown only when it finishes.
                deviceMarker.showInfoWindow();
            }

        }

        @Override
        public void onCancel() {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "map animate onCancel");
            }

        }
    }

    /**
     * Phone location listener used once at startup when the device is already connected.
     */
    private class LocationUpdate implements LocationListener {
        @Override
        public void onLocationChanged(final Location location) {
            if (location != null) {
                myLocation = location;
                // The phone's fix is placed and persisted as the device's location.
                updateDeviceLocation(location);
                // Removes itself after the first non-null fix, so later updates are not received.
                locationManager.removeUpdates(this);
            }
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            return;
        }

        @Override
        public void onProviderEnabled(final String provider) {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "location provider enabled: " + provider);
            }
        }

        @Override
        public void onProviderDisabled(final String provider) {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "location provider disabled: " + provider);
            }
        }
    }


}
