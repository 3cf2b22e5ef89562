/*
 * Robolectric tests that drive HomeActivity through broadcasts, lifecycle steps and taps, then
 * check its views, the stored location, the use counter, the rate dialog and the audio output.
 * setUp runs before any activity exists: it resets shared app state, bonds a single device, gives
 * every MediaPlayer a 1000 ms duration, records each created player, and binds the tracker
 * service. The helpers send a broadcast and then drain the main looper, so receivers have already
 * run when the assertions read the views. seen builds the expected "previous location" label from
 * the locale's date and time formats.
 */
package com.tallelor.headsettrackr.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelor.TestSupport;
import com.tallelor.bluetoothtracker.db.Preferences;
import com.tallelor.bluetoothtracker.db.TrackerServicePersistenceHelper;
import com.tallelor.headsettrackr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static android.bluetooth.BluetoothDevice.*;
import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Fixed epoch-millisecond timestamp, so stored fix times and expected labels repeat run to
     * run. Tests add 60000 (one minute) to make a later fix.
     */
    private static final long T = 1500000000000L;
    private Application app;
    private BluetoothDevice device;
    /**
     * Filled by the create listener in creation order, so players.get(0) is the first MediaPlayer
     * the activity builds.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private HomeActivity home;

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        app = RuntimeEnvironment.getApplication();
        device = TestSupport.device("00:11:22:33:44:55", "Buds", 1028);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        // Every data source reports a 1000 ms duration and zero preparation delay, so the shadow
        // players can be prepared and started without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        TestSupport.bindTrackerService();
    }

    /**
     * The name is stored before setup, so the activity finds it while it is created and resumed.
     */
    private void start() {
        Preferences.DeviceProperties.setDeviceName(app, "Buds");
        home = Robolectric.setupActivity(HomeActivity.class);
    }

    /**
     * Idling after the send makes receivers registered on the main looper handle the intent before
     * the caller asserts.
     */
    private void send(String action, String key, Parcelable value) {
        app.sendBroadcast(new Intent(action).putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void acl(String action) {
        send(action, EXTRA_DEVICE, device);
    }

    /**
     * The provider string is empty because only latitude and time matter to these assertions.
     */
    private static Location at(double lat, long time) {
        Location l = new Location("");
        l.setLatitude(lat);
        l.setTime(time);
        return l;
    }

    private String seen(long time) {
        return s(R.string.previous_location_with_colon) + " "
                + DateFormat.getDateFormat(app).format(time) + " " + DateFormat.getTimeFormat(app).format(time);
    }

    /**
     * Polls rather than asserting at once, because the test only sees the counter once it has
     * actually reached n.
     */
    private void waitForUses(long n) throws Exception {
        TestSupport.waitFor(() -> Preferences.UserInfo.getUses(app) == n);
    }

    private String s(int id) {
        return app.getString(id);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * With a stored fix at T and no connection, the activity shows "disconnected" and the dated
     * previous-location label. A connect from a different address changes nothing. Only the bonded
     * address switches it to "connected" and "current location". A status broadcast's fix at
     * latitude 3 is persisted, and after disconnect the label shows T + 60000.
     */
    @Test
    public void showsNameStateAndStoredLocationAndFollowsAclAndStatusBroadcasts() {
        TrackerServicePersistenceHelper db = TrackerServicePersistenceHelper.getInstance(app);
        db.persistLocation(device, at(1, T), T);
        start();
        assertEquals("Buds", text(R.id.headset));
        assertEquals(s(R.string.disconnected), text(R.id.text_connected));
        assertEquals(seen(T), text(R.id.window_title));

        // Same name and same number as the bonded device, but a different address. The state must
        // stay disconnected, so matching is by the bonded device's address.
        send(ACTION_ACL_CONNECTED, EXTRA_DEVICE, TestSupport.device("00:11:22:33:44:66", "Buds", 1028));
        assertEquals(s(R.string.disconnected), text(R.id.text_connected));
        acl(ACTION_ACL_CONNECTED);
        assertEquals(s(R.string.connected), text(R.id.text_connected));
        assertEquals(s(R.string.current_location), text(R.id.window_title));

        send("com.tallelor.bluetoothtracker.action.DEVICE_STATUS", "location", at(3, T + 60000));
        assertEquals(3, db.getMostRecentLocation(device).getLat(), 0);
        acl(ACTION_ACL_DISCONNECTED);
        assertEquals(s(R.string.disconnected), text(R.id.text_connected));
        assertEquals(seen(T + 60000), text(R.id.window_title));
    }

    /**
     * The counter is preset to 5 and then rises by one per resume. Reaching 6 shows no dialog, 7
     * shows the review dialog, and 8 leaves the same dialog instance as the latest, so it is shown
     * only once. A second bonded device has no name and none is stored, so the header shows the
     * default label.
     */
    @Test
    public void defaultNameAndRateDialogShownOnceOnlyPastFiveUses() throws Exception {
        BluetoothDevice nameless = TestSupport.device("00:11:22:33:44:77", null, 1028);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(device, nameless)));
        for (int i = 0; i < 5; i++) {
            Preferences.UserInfo.incrementUses(app);
        }
        // The controller is kept so pause and resume can be repeated to simulate return visits.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        home = c.get();
        assertEquals(s(R.string.my_headset), text(R.id.headset));
        waitForUses(6);
        assertNull(ShadowDialog.getLatestDialog());

        c.pause().resume();
        waitForUses(7);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.review), shadowOf(rate).getTitle());

        c.pause().resume();
        waitForUses(8);
        assertSame(rate, ShadowDialog.getLatestDialog());
    }

    /**
     * A2DP is on, music volume is 3 and alert volume is 60%. The first tap must start a looping
     * ring at round(0.6 × max) on the music stream and animate the icon. The second tap ends the
     * player, puts the volume back to 3 and removes the animation.
     */
    @Test
    public void tapWhileConnectedRingsLoopingAtAlertVolumeAndSecondTapStops() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setBluetoothA2dpOn(true);
        audio.setStreamVolume(STREAM_MUSIC, 3, 0);
        Preferences.DeviceProperties.setDeviceAlertVolume(app, 60);
        start();
        acl(ACTION_ACL_CONNECTED);
        ImageView icon = home.findViewById(R.id.connected_icon);

        icon.performClick();
        MediaPlayer ring = players.get(0);
        assertEquals(R.raw.notification_ring, shadowOf(ring).getSourceResId());
        assertEquals(STARTED, shadowOf(ring).getState());
        assertTrue(ring.isLooping());
        // For example, a maximum of 15 gives round(9.0) = 9.
        assertEquals(Math.round(0.6f * audio.getStreamMaxVolume(STREAM_MUSIC)),
                audio.getStreamVolume(STREAM_MUSIC));
        assertTrue(((AnimationDrawable) icon.getDrawable()).isRunning());

        icon.performClick();
        assertEquals(END, shadowOf(ring).getState());
        assertEquals(3, audio.getStreamVolume(STREAM_MUSIC));
        assertFalse(icon.getDrawable() instanceof AnimationDrawable);
    }

    /**
     * While disconnected, a tap creates no player at all. While connected without Bluetooth audio,
     * a player is created but never started and the icon stays still. The music volume stays at 3
     * through the disconnect.
     */
    @Test
    public void tapRingsNothingWhileDisconnectedOrWithoutBluetoothAudio() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(STREAM_MUSIC, 3, 0);
        start();
        ImageView icon = home.findViewById(R.id.connected_icon);
        icon.performClick();
        assertTrue(players.isEmpty());

        acl(ACTION_ACL_CONNECTED);
        icon.performClick();
        assertNotEquals(STARTED, shadowOf(players.get(0)).getState());
        assertFalse(icon.getDrawable() instanceof AnimationDrawable);
        acl(ACTION_ACL_DISCONNECTED);
        assertEquals(3, audio.getStreamVolume(STREAM_MUSIC));
    }
}
