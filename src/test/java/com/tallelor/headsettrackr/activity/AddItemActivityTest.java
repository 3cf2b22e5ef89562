/*
 * Robolectric tests of the screen that adds a headset. It lists bonded devices, and a tap either
 * adds the device and opens HomeActivity or reports failure with a toast and a help dialog. Each
 * test bonds devices on the shadow adapter before or after launching the screen and taps the first
 * list row. Where the device should be added, the test binds TrackerService first so the screen's
 * binding gets its binder. assertAddedAndHomeOpened checks the persisted tracking, connection and
 * preferences together with the start of HomeActivity.
 */
package com.tallelor.headsettrackr.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelor.TestSupport;
import com.tallelor.bluetoothtracker.db.Preferences;
import com.tallelor.bluetoothtracker.db.TrackerServicePersistenceHelper;
import com.tallelor.bluetoothtracker.service.TrackerServiceConstant;
import com.tallelor.headsettrackr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddItemActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The handsfree headset is the device the list keeps, and the wearable headset is bonded too
     * to show that the filter leaves it out.
     */
    private final BluetoothDevice headset = TestSupport.device("00:11:22:33:44:55", "Jabra", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
    private final BluetoothDevice wearable = TestSupport.device("00:11:22:33:44:66", "Buds", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);

    @Before
    public void setUp() {
        // Gives the test fresh database and notification singletons, and grants the BLUETOOTH
        // permission for the screen's Bluetooth calls.
        TestSupport.resetAppState();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
    }

    /**
     * Replaces the adapter's whole bonded set, and with no arguments it empties it.
     */
    private void bond(BluetoothDevice... devices) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    /**
     * Clicks row 0 with a view taken from the adapter, as a user's tap on the first device would.
     */
    private AddItemActivity tap(AddItemActivity activity) {
        ListView list = activity.findViewById(R.id.list_view_content);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return activity;
    }

    private void assertAddedAndHomeOpened(AddItemActivity activity) {
        TrackerServicePersistenceHelper db = TrackerServicePersistenceHelper.getInstance(app);
        assertEquals(TrackerServiceConstant.TRACKING_CONFIRMED, db.getTrackingStatus(headset));
        assertTrue(db.getConnectionStatus(headset));
        // Adding also stores the device's name and address in preferences and marks that a device
        // exists.
        assertEquals("Jabra", Preferences.DeviceProperties.getDeviceName(app, null));
        assertEquals(headset.getAddress(), Preferences.DeviceProperties.getDeviceAddress(app));
        assertTrue(Preferences.DeviceProperties.hasDevice(app));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsOnlyHandsfreeDevicesAndShowsTheEmptyStateWhenNoneRemain() {
        bond(headset, wearable);
        AddItemActivity activity = Robolectric.setupActivity(AddItemActivity.class);
        ListView list = activity.findViewById(R.id.list_view_content);
        TextView header = activity.findViewById(R.id.discovered_devices);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(headset, list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.discovered_devices), header.getText().toString());

        // Only the wearable stays bonded. An ACL disconnect broadcast, even without a device
        // extra, makes the screen rebuild the list, which is now empty, and switch the header to
        // the empty-state text.
        bond(wearable);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.no_device_connected), header.getText().toString());
        assertEquals(activity.getString(R.string.need_help),
                ((Button) activity.findViewById(R.id.need_help)).getText().toString());
    }

    @Test
    public void tapOnADeviceConnectedOverA2dpAddsItAtOnceAndOpensHome() {
        TestSupport.bindTrackerService();
        bond(headset);
        // A connected A2DP proxy for the headset lets the tap add it at once, so the asserts
        // follow the tap with no waiting.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(headset, BluetoothProfile.STATE_CONNECTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);

        assertAddedAndHomeOpened(tap(Robolectric.setupActivity(AddItemActivity.class)));
    }

    @Test
    public void rfcommSuccessIsReportedNoSoonerThanFourSecondsAfterTheScreenStarted() throws Exception {
        TestSupport.bindTrackerService();
        bond(headset);
        // start is taken before the screen is set up, so the 4000 ms bound counts from the
        // screen's launch. Without an A2DP proxy the result arrives later, so waitFor idles the
        // looper until the screen finishes.
        long start = System.currentTimeMillis();
        AddItemActivity activity = tap(Robolectric.setupActivity(AddItemActivity.class));

        TestSupport.waitFor(activity::isFinishing);
        assertTrue(System.currentTimeMillis() - start >= 4000);
        assertAddedAndHomeOpened(activity);
        assertFalse(headset.createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected());
    }

    @Test
    public void failureShowsToastAndHelpDialogWhoseButtonsOpenSettingsOrRefresh() throws Exception {
        bond(headset);
        AddItemActivity activity = Robolectric.setupActivity(AddItemActivity.class);
        // The bonded set is emptied after the list was built, so the tapped device is no longer
        // bonded and no service is bound, and the attempt ends in failure.
        bond();
        tap(activity);

        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.device_connection_unsuccessful), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button opens Bluetooth settings, and the negative one starts this screen
        // again and finishes the current one.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AddItemActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
