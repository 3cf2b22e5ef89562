/*
 * Lists the bonded hands-free Bluetooth devices, lets the user pick one, checks that it answers,
 * then hands it to the tracker service, saves it in Preferences and moves on to HomeActivity.
 * onCreate binds the tracker service, registers an ACL receiver and builds the list; each rebuild
 * also asks for an A2DP profile proxy whose connected devices fill audioConnectedDevices. A tap
 * goes to startConnection. If the A2DP snapshot already shows the device, it is reported at once;
 * otherwise ConnectTask probes RFCOMM sockets off the UI thread. A probe result passes through
 * checkMinTimeElapsed, which holds the searching screen for at least four seconds, and then
 * reportResult. canPressButtons blocks further taps until an attempt fails.
 */
package com.tallelor.headsettrackr.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelor.bluetoothtracker.db.Preferences;
import com.tallelor.bluetoothtracker.service.TrackerService;
import com.tallelor.bluetoothtracker.service.TrackerServiceBinder;
import com.tallelor.bluetoothtracker.service.TrackerServiceConstant;
import com.tallelor.headsettrackr.R;
import com.tallelor.headsettrackr.dialog.TrackRAlertDialog;
import com.tallelor.headsettrackr.helper.AnalyticsConstants;
import com.tallelor.headsettrackr.util.AnalyticsHelper;
import com.tallelor.headsettrackr.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Allows a user to add a device to the list of devices we are currently tracking
 */
public class AddItemActivity extends Activity {

    private static final String LOG_TAG = AddItemActivity.class.getSimpleName();

    public static final String UUID_GENERIC_AUDIO = "00001108-0000-1000-8000-00805F9B34FB";

    public static final String UUID_HEADSET_PROFILE = "00001203-0000-1000-8000-00805F9B34FB";
    /**
     * Same string as UUID_GENERIC_AUDIO, so ConnectTask's third probe repeats its second with the
     * same service record.
     */
    public static final String UUID_HEADSET_PROFILE_BACKWARDS_COMPATIBLE = "00001108-0000-1000-8000-00805F9B34FB";

    /**
     * Measured from startTime, which onStart sets. For example, a probe that finishes 1.5 s after
     * onStart waits another 2.5 s before its result is reported.
     */
    private static final long MIN_TIME_SHOW_ACTIVITY = 4 * 1000; // 4 seconds
    private BluetoothDeviceStateReceiver bluetoothDeviceStateReceiver;
    /**
     * The same list instance is handed to DevicesAdapter, so refilling it here changes the
     * adapter's contents. List positions from onItemClick index straight into it.
     */
    private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

    /**
     * Null until the service connection's callback fires; reportResult calls it without a check.
     */
    private TrackerServiceBinder trackerServiceBinder;

    private DevicesAdapter devicesAdapter;

    private ListView listView;
    private Button needHelp;
    private ImageView searchImage;
    private ImageView trackerCircle;

    private ImageView question;
    private TextView devicesDiscovered;
    private AnimationDrawable searchingAnimation;

    private long startTime;
    /**
     * Set to false when a connection attempt starts and back to true only on the failure path of
     * reportResult.
     */
    private boolean canPressButtons = true;
    /**
     * Empty until the A2DP proxy's onServiceConnected fires; replaced on every proxy callback.
     */
    private List<BluetoothDevice> audioConnectedDevices = new ArrayList<BluetoothDevice>();
    /**
     * The most recent A2DP proxy, closed when it is replaced, when a direct match is reported, and
     * in onDestroy.
     */
    private BluetoothProfile bluetoothProfile;
    TrackRAlertDialog helpDialog;
    private AnalyticsHelper analyticsHelper = null;

    private BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.w(LOG_TAG, "connected: " + proxy.getConnectedDevices());
            // Each list refresh asks for a new proxy, so the one it replaces is closed.
            if (bluetoothProfile != null && bluetoothProfile != proxy) {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, bluetoothProfile);
            }
            audioConnectedDevices = proxy.getConnectedDevices();
            bluetoothProfile = proxy;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Only logs; startConnection also calls it directly after closing the proxy itself.
            Log.w(LOG_TAG, "Disconnected: " + profile);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item);

        analyticsHelper = new AnalyticsHelper(this);

        listView = (ListView) findViewById(R.id.list_view_content);
        devicesDiscovered = (TextView) findViewById(R.id.discovered_devices);
        needHelp = (Button) findViewById(R.id.need_help);
        searchImage = (ImageView) findViewById(R.id.search);
        searchImage.setImageResource(R.drawable.bluesearch);
        trackerCircle = (ImageView) findViewById(R.id.tracker_circle);
        //Animation
        searchImage.setImageResource(R.drawable.search_animation);
        searchingAnimation = (AnimationDrawable) searchImage.getDrawable();
        searchingAnimation.start();
        question = (ImageView) findViewById(R.id.question);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is marked selected even while taps are blocked; reportResult's failure
                // path clears the choices.
                view.setSelected(true);
                if (canPressButtons) {
                    // Ignored while an attempt is running, so a second tap cannot start a parallel
                    // probe.
                    startConnection(devices.get(position));
                }
            }
        });

        // Registered on this activity's context and unregistered in onDestroy; ACL connect and
        // disconnect broadcasts rebuild the list.
        bluetoothDeviceStateReceiver = new BluetoothDeviceStateReceiver(this);
        bluetoothDeviceStateReceiver.registerReceiver();

        devicesAdapter = new DevicesAdapter(this, R.layout.adapter_add_item_device,
                devices);
        listView.setAdapter(devicesAdapter);

        // BIND_AUTO_CREATE starts TrackerService if needed; onResume binds again with the same
        // connection object.
        bindTrackerService();

        // Fills the list and requests the first A2DP proxy; the proxy answers later through
        // listener.
        updateDevicesUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset on every start, so the minimum searching time counts from the latest return to the
        // foreground.
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        bindTrackerService();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back goes explicitly to LaunchActivity and finishes this screen instead of returning to
        // whatever was below it.
        Intent goHome = new Intent(this, LaunchActivity.class);
        startActivity(goHome);
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(connection);
        bluetoothDeviceStateReceiver.unregisterReceiver();
        // Only a proxy that actually arrived through onServiceConnected is closed.
        if (bluetoothProfile != null) {
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, bluetoothProfile);
        }
    }

    /**
     * Starts the process of connecting to a bluetooth device
     */
    private void startConnection(BluetoothDevice selectedDevice) {

        canPressButtons = false;
        // Devices are matched by address, because the proxy's objects and the list's objects are
        // separate BluetoothDevice instances.
        for (BluetoothDevice device : audioConnectedDevices) {

            if (device.getAddress().equals(selectedDevice.getAddress())) {
                // A device A2DP already reports as connected skips both the socket probe and the
                // minimum display time.
                reportResult(device);
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // The proxy is released and the listener dropped before leaving, since
                // reportResult has already started HomeActivity.
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, bluetoothProfile);
                listener.onServiceDisconnected(BluetoothProfile.A2DP);
                listener = null;
                return;
            }
        }
        // Not in the A2DP snapshot (or the proxy has not answered yet), so the device is probed
        // over RFCOMM on a background thread.
        new ConnectTask().execute(selectedDevice);
    }

    /**
     * Continue to next screen after a device is selected
     *
     * @param device that was selected
     */
    private void continueToNext(BluetoothDevice device) {

        Intent i = new Intent(this, HomeActivity.class);

        // Only logs, and the activity stays open; reportResult passes non-null devices only.
        if (device == null) {
            Log.w(LOG_TAG, "No device selected");
        } else {
            // With a null name, any name already stored in Preferences is left as it was, while
            // the device is still added and its address stored.
            if (device.getName() == null) {
                Log.v(LOG_TAG, "device name is null");
            } else {
                Log.v(LOG_TAG, device.getName());
                Preferences.DeviceProperties.setDeviceName(this, device.getName());
            }

            Preferences.DeviceProperties.addDevice(this);
            Preferences.DeviceProperties.setDeviceAddress(this, device.getAddress());

            // finish is called before startActivity, so this screen is not left on the back stack
            // under HomeActivity.
            finish();
            startActivity(i);
        }
    }

    /**
     * Updates the list of devices from Android's bluetooth manager
     */
    private void updateDevicesUi() {
        updatePairedBluetoothDevices();

        // With no hands-free devices bonded, the header shows the no-device text and the help
        // button gets its label; otherwise only the header changes.
        if (devices.isEmpty()) {
            devicesDiscovered.setText(getResources().getString(R.string.no_device_connected));
            needHelp.setText(getResources().getString(R.string.need_help));
        } else {
            devicesDiscovered.setText(getResources().getText(R.string.discovered_devices));

        }
        devicesAdapter.notifyDataSetChanged();
    }

    /**
     * Retrieves the bonded devices from Android's Bluetooth system and adds the hands-free ones to devices, which is passed to DevicesAdapter to update the list shown in the UI
     */
    private void updatePairedBluetoothDevices() {
        // Cleared first so that repeated refreshes from ACL broadcasts do not add duplicate rows.
        this.devices.clear();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // This local set shadows the field; this.devices below is the list the adapter shows.
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

        // getProfileProxy answers asynchronously, so audioConnectedDevices only changes when
        // onServiceConnected fires. A tap before then takes the socket path instead. This is
        // requested again on every list refresh, including each ACL broadcast, and the listener
        // closes the proxy that the new one replaces.
        boolean connect = bluetoothAdapter.getProfileProxy(this, listener, BluetoothProfile.A2DP);

        Log.w(LOG_TAG, "Connected success: " + connect);

        for (BluetoothDevice device : devices) {
            // Only the exact AUDIO_VIDEO_HANDSFREE class is kept; other audio classes, such as
            // headphones or speakers, are not listed.
            if (device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                this.devices.add(device);
            }
        }
    }

    private void bindTrackerService() {
        Log.v(LOG_TAG, "bindTrackerService()");

        Intent intent = new Intent(this, TrackerService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.v(LOG_TAG, "onServiceConnected()");
            // The cast requires TrackerService's onBind to return a TrackerServiceBinder.
            trackerServiceBinder = (TrackerServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.v(LOG_TAG, "onServiceDisconnected()");
            trackerServiceBinder = null;
        }
    };

    /**
     * checks if the minumum amount of time elapsed in "searching" is shown.
     */
    private void checkMinTimeElapsed(final BluetoothDevice device) {
        Log.v(LOG_TAG, "checkMinTimeElapsed()");
        // A negative or small elapsed time still schedules a delay of at most
        // MIN_TIME_SHOW_ACTIVITY.
        long timeElapsed = System.currentTimeMillis() - startTime;

        if (timeElapsed < MIN_TIME_SHOW_ACTIVITY) {
            // The task runs on the Timer's own thread, which is why reportResult sends its view
            // changes through runOnUiThread. Cancelling inside run ends that thread after the
            // single run.
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    reportResult(device);
                    timer.cancel();
                }
            };

            // show activity for minimum amount of time, then report result
            timer.schedule(timerTask, MIN_TIME_SHOW_ACTIVITY - timeElapsed);
        } else {
            reportResult(device);
        }
    }

    /**
     * after a successful connection the user will be able to add an item
     */
    private void reportResult(final BluetoothDevice device) {
        // Null means none of ConnectTask's probes found the device.
        if (device != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    trackerCircle.setImageResource(R.drawable.trackrcircleblue);
                }
            });
            // Runs on the caller's thread, which may be the Timer thread, and requires the tracker
            // service to be bound by now.
            trackerServiceBinder.deviceConnected(device, TrackerServiceConstant.TRACKING_CONFIRMED);
            continueToNext(device);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.device_connection_unsuccessful), Toast.LENGTH_SHORT).show();
                    listView.clearChoices();
                    devicesAdapter.notifyDataSetChanged();
                }
            });
            // Re-enables list taps after a failure and shows the help dialog, which offers
            // Bluetooth settings or a full refresh.
            canPressButtons = true;
            showHelpDialog();
        }
    }

    /**
     * Connects to a device
     */
    private BluetoothDevice connect(String uuidString, BluetoothDevice selectedDevice) {
        Log.v(LOG_TAG, "connect()");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The bonded set and the device class are checked again here, so a device that was
        // unpaired or no longer hands-free by now yields null.
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

        BluetoothDevice detectedDevice = null;
        for (BluetoothDevice device : bondedDevices) {
            if (device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                if (device.getAddress().equals(selectedDevice.getAddress())) {
                    Log.v(LOG_TAG, "Attempting to connect to device: " + device.getName() + "/" + device.getAddress());

                    BluetoothDevice connectTo = bluetoothAdapter.getRemoteDevice(device.getAddress());

                    UUID uuid = UUID.fromString(uuidString);

                    try {

                        // Try connection
                        BluetoothSocket btSocket = connectTo.createRfcommSocketToServiceRecord(uuid);
                        // Blocking call, which is why connect runs only inside ConnectTask's
                        // background thread.
                        btSocket.connect();

                        Log.v(LOG_TAG, "Found device: " + device);
                        detectedDevice = device;
                        // The socket is only a reachability test and is closed at once; any
                        // success ends the search.
                        btSocket.close();

                        break;
                    } catch (IOException e) {
                        // These two error messages mean the remote device answered, even though it
                        // refused the socket or was busy, so it counts as present. Any other
                        // failure is logged, and the loop ends with null because only one bonded
                        // address can match.
                        if ("Connection refused".equals(e.getMessage()) || "Device or resource busy".equals(e.getMessage())) {
                            Log.v(LOG_TAG, "Found device: " + device);
                            detectedDevice = device;

                            break;
                        } else {
                            Log.v(LOG_TAG, "Unable to connect to bonded device: " + connectTo.getName());
                            Log.v(LOG_TAG, "Connection failure exception message: " + e.getMessage());
                        }
                    }
                }
            }
        }

        return detectedDevice;
    }

    /**
     * Each call sets the listener again and fires it right away, so every tap on the question
     * image shows help and logs one analytics event.
     */
    public void imageClick(View view) {
        question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpDialog();
                analyticsHelper.addEvent(AnalyticsConstants.ADD_ITEM_CATEGORY,
                        AnalyticsConstants.ADD_ITEM_CLICK_HELP);
            }
        });
        question.performClick();
    }

    private void showHelpDialog() {
        helpDialog = new TrackRAlertDialog();
        helpDialog.setTitle(getResources().getString(R.string.help));
        helpDialog.setMessage(getResources().getString(R.string.quick_help));
        helpDialog.setPositiveButton(getString(R.string.bluetooth_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any failure to open the system Bluetooth settings is logged, and the dialog is
                // still dismissed.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(i);
                    analyticsHelper.addEvent(AnalyticsConstants.ADD_ITEM_CATEGORY,
                            AnalyticsConstants.ADD_ITEM_BLUETOOTH);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Could not stop tracking device" + e);
                }
                dialog.dismiss();
            }
        });
        helpDialog.setNegativeButton(getString(R.string.dialog_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Dismissing through this button restarts the whole screen, which rescans the
                // bonded devices.
                refresh();
            }
        });
        helpDialog.show(getFragmentManager(), null);
    }

    public void refresh() {
        // Starts a fresh copy of this activity with a fade and finishes the current one,
        // discarding the list, startTime and the button lock.
        Intent intent = new Intent(this, AddItemActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    public void refresh(View view) {
        refresh();
    }

    public void needHelp(View view) {
        showHelpDialog();
    }

    /**
     * A receiver to listen for Bluetooth devices connecting or disconnecting
     */
    private class BluetoothDeviceStateReceiver extends BroadcastReceiver {

        private Context context;

        BluetoothDeviceStateReceiver(Context context) {
            this.context = context;
        }

        void registerReceiver() {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);

            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            context.registerReceiver(this, filter);
        }

        void unregisterReceiver() {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                switch (action) {
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        // Both ACL events rebuild the list, which also requests a new A2DP proxy
                        // and so refreshes audioConnectedDevices.
                        updateDevicesUi();
                        break;
                }
            }
        }
    }

    /**
     * Adapter for the Bluetooth devices listed on this screen
     */
    private class DevicesAdapter extends ArrayAdapter<BluetoothDevice> {

        private Activity activity;
        private List<BluetoothDevice> devices;

        public DevicesAdapter(Context context, int resource, List<BluetoothDevice> devices) {
            super(context, resource, devices);
            // The context must be an Activity; this adapter is only built with this activity.
            activity = (Activity) context;
            this.devices = devices;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = activity.getLayoutInflater();
            // A new row is inflated for every position; convertView is not reused.
            View row = inflater.inflate(R.layout.adapter_add_item_device, parent, false);
            TextView textView = (TextView) row.findViewById(R.id.device_name);

            textView.setText(devices.get(position).getName());
            return row;
        }
    }

    private class ConnectTask extends AsyncTask<BluetoothDevice, Void, BluetoothDevice> {
        @Override
        protected BluetoothDevice doInBackground(BluetoothDevice... selectedDevices) {

            // Only the first argument is used; execute is always called with a single device.
            BluetoothDevice selectedDevice = selectedDevices[0];
            // The probes run in a fixed order: headset profile, then generic audio, then the
            // compatible UUID. The first non-null result wins and the later probes are skipped.
            BluetoothDevice device = connect(UUID_HEADSET_PROFILE, selectedDevice);
            if (device == null) {
                device = connect(UUID_GENERIC_AUDIO, selectedDevice);
            }

            if (device == null) {
                device = connect(UUID_HEADSET_PROFILE_BACKWARDS_COMPATIBLE, selectedDevice);
            }

            Log.v(LOG_TAG, "Detect device result: " + device);
            return device;
        }

        @Override
        protected void onPostExecute(BluetoothDevice result) {
            // Runs on the UI thread, and a null result is passed through as well so that failures
            // also wait out the minimum searching time.
            checkMinTimeElapsed(result);
        }
    }
}
