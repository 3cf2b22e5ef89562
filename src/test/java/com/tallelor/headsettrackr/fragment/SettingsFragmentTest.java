/*
 * Tests for the settings drawer inside HomeActivity, each writing settings through the UI and
 * reading them back from Preferences. Each volume bar step is 25 percent, so step 2 gives 50, step
 * 3 gives 75 and step 4 gives 100. Stored values above 100 are shown at the top step as 100%. The
 * name is saved on the done action or on losing focus. The header shows the saved name cut to 20
 * characters once the drawer closes. The trash flow clears the database rows and the device
 * preferences, then returns to LaunchActivity.
 */
package com.tallelor.headsettrackr.fragment;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallelor.TestSupport;
import com.tallelor.bluetoothtracker.db.TrackerServicePersistenceHelper;
import com.tallelor.headsettrackr.R;
import com.tallelor.headsettrackr.activity.HomeActivity;
import com.tallelor.headsettrackr.activity.LaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static android.support.v4.view.GravityCompat.START;
import static android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
import static com.tallelor.bluetoothtracker.db.Preferences.DeviceProperties.*;
import static com.tallelor.bluetoothtracker.db.Preferences.UserInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private Application app;
    private HomeActivity home;

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        app = RuntimeEnvironment.getApplication();
        TestSupport.bindTrackerService();
    }

    private void start() {
        home = Robolectric.setupActivity(HomeActivity.class);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main-looper tasks posted by clicks, such as showing or dismissing dialogs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * After reset, crowd GPS and silent mode read as enabled, and one click on each switch turns
     * it off. "Living room headphones" has 22 characters, and the header shows the first 20,
     * "Living room headphon", after an open and close of the drawer without animation.
     */
    @Test
    public void drawerStoresSettingsShowsTheNameCutOnCloseAndOrderOpensTheShop() throws Exception {
        start();
        ((SeekBar) home.findViewById(R.id.device_seek)).setProgress(2);
        ((SeekBar) home.findViewById(R.id.phone_seek)).setProgress(3);
        assertEquals(50, getDeviceAlertVolume(app));
        assertEquals("50%", text(R.id.device_percent));
        assertEquals(75, getPhoneAlertVolume(app));
        assertEquals("75%", text(R.id.phone_percent));
        home.findViewById(R.id.crowd_switch).performClick();
        home.findViewById(R.id.silent_switch).performClick();
        assertFalse(crowdGpsEnabled(app));
        assertFalse(isSilentMode(app));

        EditText name = home.findViewById(R.id.edit_text_name);
        name.setText("Living room headphones");
        name.onEditorAction(IME_ACTION_DONE);
        assertEquals("Living room headphones", getDeviceName(app, null));
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(START, false);
        drawer.closeDrawer(START, false);
        assertEquals("Living room headphon", text(R.id.headset));

        // The order button's label must equal one of the string resources whose name starts with
        // "track_". All R.string fields are read by reflection and the flag stays true once any
        // one matches.
        boolean label = false;
        for (Field f : R.string.class.getFields()) {
            label |= f.getName().startsWith("track_") && app.getString(f.getInt(null)).equals(text(R.id.order_trackr));
        }
        assertTrue(label);
        home.findViewById(R.id.order_trackr).performClick();
        Intent shop = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // Only the host is checked, so query parameters on the shop link may vary.
        assertEquals("shop.example", shop.getData().getHost());
    }

    /**
     * A phone volume of 150 and a device volume of 101 both land on step 4 and show 100%, so the
     * bars clamp instead of overflowing their maximum.
     */
    @Test
    public void storedVolumeAboveHundredShowsAtTopStepAsHundredPercent() {
        setPhoneAlertVolume(app, 150);
        setDeviceAlertVolume(app, 101);
        start();
        assertEquals(4, ((SeekBar) home.findViewById(R.id.phone_seek)).getProgress());
        assertEquals("100%", text(R.id.phone_percent));
        assertEquals(4, ((SeekBar) home.findViewById(R.id.device_seek)).getProgress());
        assertEquals("100%", text(R.id.device_percent));
    }

    /**
     * Done on an empty field stores nothing, so the name stays null. The drawer is opened first
     * because the field must be shown before requestFocus can succeed. clearFocus then saves
     * "Buds" without any editor action.
     */
    @Test
    public void emptyNameIsNotStoredAndANameIsStoredOnLosingFocus() {
        start();
        EditText name = home.findViewById(R.id.edit_text_name);
        name.setText("");
        name.onEditorAction(IME_ACTION_DONE);
        assertNull(getDeviceName(app, null));

        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(START, false);
        assertTrue(name.requestFocus());
        name.setText("Buds");
        name.clearFocus();
        assertEquals("Buds", getDeviceName(app, null));
    }

    /**
     * Seeds a stored fix, a connected status, an added device with name, address, 50% alert volume
     * and crowd GPS off. The negative button is the one that confirms removal here. Afterwards
     * every seeded value reads as empty or default: alert volume 100 and crowd GPS on.
     * LaunchActivity is started and home is finishing.
     */
    @Test
    public void trashAsksAndYesRemovesTheDeviceAndOpensLaunch() {
        BluetoothDevice device = TestSupport.device("00:11:22:33:44:55", "Buds", 1028);
        TrackerServicePersistenceHelper db = TrackerServicePersistenceHelper.getInstance(app);
        db.persistLocation(device, new Location(""), 1);
        db.persistConnectionStatus(device, true);
        addDevice(app);
        setDeviceName(app, "Buds");
        setDeviceAddress(app, device.getAddress());
        setDeviceAlertVolume(app, 50);
        toggleCrowdGps(app, false);
        start();

        home.findViewById(R.id.trash_icon).performClick();
        // The confirmation dialog is shown from posted work, so the looper must drain before it
        // can be fetched.
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.remove_device), shadowOf(ask).getTitle());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertNull(db.getMostRecentLocation(device));
        assertFalse(db.getConnectionStatus(device));
        assertFalse(hasDevice(app));
        assertNull(getDeviceName(app, null));
        assertNull(getDeviceAddress(app));
        assertEquals(100, getDeviceAlertVolume(app));
        assertTrue(crowdGpsEnabled(app));
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
