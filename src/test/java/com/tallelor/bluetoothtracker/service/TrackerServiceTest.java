/*
 * Robolectric tests for the tracking service. They start TrackerService with intents, call its
 * binder and drive TrackerServiceLocationListener, then check the persistence helper, preferences,
 * local and app broadcasts, notifications, media players and location requests. setUp resets the
 * singletons, registers collector for the service's two local actions and records every
 * MediaPlayer created, so each test reads local and players in arrival order. Intents the system
 * would deliver are built with acl and run through start, which idles the main looper so posted
 * work finishes before the asserts.
 */
package com.tallelor.bluetoothtracker.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tallelor.TestSupport;
import com.tallelor.bluetoothtracker.db.Preferences.DeviceProperties;
import com.tallelor.bluetoothtracker.db.Preferences.UserInfo;
import com.tallelor.bluetoothtracker.db.TrackerServicePersistenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.bluetooth.BluetoothDevice.*;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.media.AudioManager.STREAM_MUSIC;
import static com.tallelor.bluetoothtracker.service.TrackerServiceConstant.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(app.getMainLooper());
    /**
     * These are three devices of class 1028, a class the filter test shows as starting the
     * service, and only their addresses and names differ.
     */
    private final BluetoothDevice a = TestSupport.device("00:00:00:00:00:0A", "A", 1028);
    private final BluetoothDevice b = TestSupport.device("00:00:00:00:00:0B", "B", 1028);
    private final BluetoothDevice c = TestSupport.device("00:00:00:00:00:0C", "C", 1028);
    /**
     * Every intent collector receives, in order of arrival, so tests index it by position.
     */
    private final List<Intent> local = new ArrayList<>();
    /**
     * The create listener set in setUp fills this with every MediaPlayer the code under test
     * makes, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final BroadcastReceiver collector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            local.add(intent);
        }
    };
    private TrackerServiceBinder binder;
    private TrackerServicePersistenceHelper db;
    private ServiceController<TrackerServiceLocationListener> listenerService;
    private TrackerServiceLocationListener listener;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        IntentFilter filter = new IntentFilter(ACTION_DEVICE_CONNECTED_UNCONFIRMED);
        filter.addAction(ACTION_DEVICE_STATUS);
        LocalBroadcastManager.getInstance(app).registerReceiver(collector, filter);
        // TestSupport hands this same binder to any bindService for TrackerService, so the test's
        // binder calls and the app's bindings reach one service.
        binder = (TrackerServiceBinder) TestSupport.bindTrackerService().onBind(null);
        // Calling getInstance after resetAppState builds a new helper on this test's application,
        // not one left from an earlier test.
        db = TrackerServicePersistenceHelper.getInstance(app);
        // Every data source reports a 1000 ms duration and no preparation delay, so players the
        // alert creates prepare without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(collector);
    }

    /**
     * Puts the device under EXTRA_DEVICE, the extra the ACL broadcasts carry, and the service's
     * own actions reuse it for their device.
     */
    private static Intent acl(String action, BluetoothDevice device) {
        return new Intent(action).putExtra(EXTRA_DEVICE, device);
    }

    /**
     * Builds a new TrackerService for each intent and runs create and one start command with
     * startId 1. It then idles the main looper so work the service posted has run before the
     * caller asserts.
     */
    private void start(Intent intent) {
        Robolectric.buildService(TrackerService.class, intent).create().startCommand(0, 1);
        looper.idle();
    }

    /**
     * Searches broadcasts sent through the application context, not local ones, and returns the
     * first with the action, or null. Tests clear the record first when earlier broadcasts would
     * also match.
     */
    private Intent sent(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Robolectric records the startService the manifest receiver makes without running the
     * service, so the test passes that started intent to start itself.
     */
    @Test
    public void systemAclConnectedStartsTheServiceWhichAsksToConfirmAnUnknownDevice() {
        app.sendBroadcast(acl(ACTION_ACL_CONNECTED, a));
        looper.idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackerService.class.getName(), started.getComponent().getClassName());

        start(started);

        // An unknown device yields one unconfirmed broadcast whose replace flag is false, and its
        // connection is stored even though tracking is not confirmed.
        assertEquals(ACTION_DEVICE_CONNECTED_UNCONFIRMED, local.get(0).getAction());
        assertEquals(a, local.get(0).getParcelableExtra(EXTRA_DEVICE));
        assertFalse(local.get(0).getBooleanExtra(EXTRA_REPLACE_EXISTING, true));
        assertTrue(db.getConnectionStatus(a));
    }

    @Test
    public void filterStartsTheServiceForAdapterStateAndClass1028DevicesOnly() {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        app.sendBroadcast(acl(ACTION_ACL_DISCONNECTED, a));
        app.sendBroadcast(acl(ACTION_ACL_CONNECTED, TestSupport.device("00:00:00:00:00:0D", "D", 1032)));
        app.sendBroadcast(acl(ACTION_ACL_CONNECTED, ShadowBluetoothDevice.newInstance("00:00:00:00:00:0E")));
        looper.idle();

        // Started services come back in sending order. After the adapter change and a's disconnect
        // the queue is empty, so the class-1032 device and the one without a class started
        // nothing.
        assertEquals(BluetoothAdapter.ACTION_STATE_CHANGED, shadowOf(app).getNextStartedService().getAction());
        assertEquals(ACTION_ACL_DISCONNECTED, shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void trackingIntentStoresTheChoiceAndAdapterOffMarksAllDisconnected() {
        // b is denied and a confirmed, both with EXTRA_DEVICE_CONNECTED true. c's intent has no
        // connected extra, and only a and b are checked.
        start(acl(ACTION_TRACKING, b).putExtra(EXTRA_TRACKING_STATUS, TRACKING_DENIED)
                .putExtra(EXTRA_DEVICE_CONNECTED, true));
        start(acl(ACTION_TRACKING, a).putExtra(EXTRA_TRACKING_STATUS, TRACKING_CONFIRMED)
                .putExtra(EXTRA_DEVICE_CONNECTED, true));
        start(acl(ACTION_TRACKING, c).putExtra(EXTRA_TRACKING_STATUS, TRACKING_DENIED));
        assertEquals(TRACKING_CONFIRMED, db.getTrackingStatus(a));
        assertEquals(TRACKING_DENIED, db.getTrackingStatus(b));
        assertTrue(db.getConnectionStatus(a) && db.getConnectionStatus(b));

        // Adapter state STATE_OFF clears the stored connection of both a and b.
        start(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));

        assertFalse(db.getConnectionStatus(a) || db.getConnectionStatus(b));
    }

    @Test
    public void unknownStateConfirmsKnownDevicesAndAsksToReplaceForNeverSeenOnes() {
        // Five calls: b and a get stored choices, then all three report TRACKING_UNKNOWN, and c
        // alone has no stored choice.
        binder.deviceConnected(b, TRACKING_DENIED);
        binder.deviceConnected(a, TRACKING_CONFIRMED);
        binder.deviceConnected(a, TRACKING_UNKNOWN);
        binder.deviceConnected(b, TRACKING_UNKNOWN);
        binder.deviceConnected(c, TRACKING_UNKNOWN);
        looper.idle();

        // The five calls give three local broadcasts. The second is a status broadcast and the
        // third asks about c with replace true, while the stored choices of a and b stay as first
        // set.
        assertEquals(3, local.size());
        assertEquals(ACTION_DEVICE_STATUS, local.get(1).getAction());
        assertEquals(c, local.get(2).getParcelableExtra(EXTRA_DEVICE));
        assertTrue(local.get(2).getBooleanExtra(EXTRA_REPLACE_EXISTING, false));
        assertEquals(TRACKING_CONFIRMED, db.getTrackingStatus(a));
        assertEquals(TRACKING_DENIED, db.getTrackingStatus(b));
    }

    @Test
    public void trackedDeviceDisconnectingAlertsRingsAndAsksForLocation() throws Exception {
        // Silent mode starts on, as the preferences test shows, so it is turned off for the alert
        // to ring. The music volume starts at 3 so that raising and restoring it can be seen.
        UserInfo.toggleSilentMode(app, false);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(STREAM_MUSIC, 3, 0);
        binder.deviceConnected(a, TRACKING_CONFIRMED);
        // Drops the broadcasts recorded so far, so sent() finds only those of the disconnect
        // below.
        shadowOf(app).clearBroadcastIntents();

        start(acl(ACTION_ACL_DISCONNECTED, a));

        Intent status = sent(ACTION_DEVICE_STATUS);
        // The status broadcast is limited to the app's package, and both it and the location
        // request report the device as disconnected.
        assertEquals(app.getPackageName(), status.getPackage());
        assertFalse(status.getBooleanExtra(EXTRA_DEVICE_CONNECTED, true));
        assertFalse(sent(ACTION_UPDATE_LOCATION).getBooleanExtra(EXTRA_DEVICE_CONNECTED, true));
        // The alert is notification id 1, and the first player rings in a loop with the music
        // stream at its maximum.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Headset TrackR", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
        int max = audio.getStreamMaxVolume(STREAM_MUSIC);
        assertEquals(max, audio.getStreamVolume(STREAM_MUSIC));

        // A second alert while the first still rings: the last to stop puts the volume back.
        binder.deviceConnected(a, TRACKING_CONFIRMED);
        start(acl(ACTION_ACL_DISCONNECTED, a));
        // waitFor idles the looper every 50 ms for up to 300 rounds, about 15 s, until the second
        // player reaches END and the volume has left the maximum. The level then expected, 3, is
        // the one set before the first alert, not the maximum that alert set.
        TestSupport.waitFor(() -> shadowOf(players.get(1)).getState() == ShadowMediaPlayer.State.END
                && audio.getStreamVolume(STREAM_MUSIC) != max);
        assertEquals(3, audio.getStreamVolume(STREAM_MUSIC));
    }

    @Test
    public void noAlertForUntrackedDevicesAndNoRingInSilentModeOrAtZeroVolume() {
        // A denied device disconnecting updates its stored connection but posts no notification.
        binder.deviceConnected(b, TRACKING_DENIED);
        start(acl(ACTION_ACL_DISCONNECTED, b));
        assertFalse(db.getConnectionStatus(b));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(nm).size());

        binder.deviceConnected(a, TRACKING_CONFIRMED);
        // Silent mode is still at its default of on here, so this alert posts a notification.
        start(acl(ACTION_ACL_DISCONNECTED, a));
        UserInfo.toggleSilentMode(app, false);
        // With silent mode off but the phone alert volume at 0, the notification count stays 1 and
        // players is still empty, so neither alert for a rang.
        DeviceProperties.setPhoneAlertVolume(app, 0);
        binder.deviceConnected(a, TRACKING_CONFIRMED);
        start(acl(ACTION_ACL_DISCONNECTED, a));
        assertEquals(1, shadowOf(nm).size());
        assertTrue(players.isEmpty());
    }

    @Test
    public void binderQueriesReportStoredDevicesLocationsAndClear() throws Exception {
        binder.deviceConnected(b, TRACKING_DENIED);
        binder.deviceConnected(a, TRACKING_CONFIRMED);
        // Stores a fix with latitude 52.5 for a, and the binder must hand the same row back as a
        // bundle.
        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(52.5);
        db.persistLocation(a, fix, 0);

        assertEquals(a, binder.getTrackedDevices().getParcelableArrayList(EXTRA_DEVICE_LIST).get(0));
        assertEquals(b, binder.getDeniedDevices().getParcelableArrayList(EXTRA_DEVICE_LIST).get(0));
        assertEquals(2, binder.getKnownDeviceCount());
        assertTrue(binder.getConnectionStatus(a));
        assertFalse(binder.getConnectionStatus(c));
        // The row bundle uses the keys address and lat, and a device without a stored fix gives
        // null.
        Bundle row = binder.getMostRecentLocation(a);
        assertEquals(a.getAddress(), row.getString("address"));
        assertEquals(52.5, row.getDouble("lat"), 0);
        assertNull(binder.getMostRecentLocation(c));

        // clear empties the known devices, connection states and locations together.
        binder.clear();

        assertEquals(0, binder.getKnownDeviceCount());
        assertFalse(binder.getConnectionStatus(a));
        assertNull(binder.getMostRecentLocation(a));
    }

    @Test
    public void onlyOneDeviceStaysTrackedAndClearingDeniesOrForgetsIt() {
        // c is denied, then a and b are marked tracked in turn. Marking b tracked sets the earlier
        // tracked a back to unknown, and b is left as the only tracked address.
        db.persistTrackingStatus(c, false);
        db.persistTrackingStatus(a, true);
        db.persistTrackingStatus(b, true);
        assertEquals(Collections.singletonList(b.getAddress()), db.getDeviceAddressesWithTrackedState(true));
        assertEquals(TRACKING_UNKNOWN, db.getTrackingStatus(a));
        assertEquals(2, db.getKnownDeviceCount());

        // clearTrackedDevice returns 1 in both calls here. With true the tracked device becomes
        // denied, and with false it goes back to unknown, and the known count is 2 before and
        // after.
        assertEquals(1, db.clearTrackedDevice(true));
        assertEquals(TRACKING_DENIED, db.getTrackingStatus(b));
        assertFalse(db.isAnyDeviceTracked());

        db.persistTrackingStatus(a, true);
        assertEquals(1, db.clearTrackedDevice(false));
        assertEquals(TRACKING_UNKNOWN, db.getTrackingStatus(a));
        assertEquals(2, db.getKnownDeviceCount());
    }

    @Test
    public void preferencesFallBackToTheirDefaultsWhenRemovedOrReset() {
        // Set values read back, and once removed each volume falls back to 100.
        DeviceProperties.setPhoneAlertVolume(app, 25);
        DeviceProperties.setDeviceAlertVolume(app, 50);
        assertEquals(25, DeviceProperties.getPhoneAlertVolume(app));
        assertEquals(50, DeviceProperties.getDeviceAlertVolume(app));
        DeviceProperties.removePhoneAlertVolume(app);
        DeviceProperties.removeDeviceAlertVolume(app);
        assertEquals(100, DeviceProperties.getPhoneAlertVolume(app));
        assertEquals(100, DeviceProperties.getDeviceAlertVolume(app));

        // Crowd GPS and silent mode both start true, and reset returns each to true after it was
        // turned off.
        assertTrue(UserInfo.crowdGpsEnabled(app) && UserInfo.isSilentMode(app));
        UserInfo.toggleCrowdGps(app, false);
        UserInfo.toggleSilentMode(app, false);
        assertFalse(UserInfo.crowdGpsEnabled(app) || UserInfo.isSilentMode(app));
        UserInfo.resetCrowdGps(app);
        UserInfo.resetSilentMode(app);
        assertTrue(UserInfo.crowdGpsEnabled(app) && UserInfo.isSilentMode(app));

        // isInitialRun is the opposite of the has-been-run flag, which can be set back to false.
        assertTrue(UserInfo.isInitialRun(app));
        UserInfo.setHasBeenRun(app, true);
        assertFalse(UserInfo.isInitialRun(app));
        UserInfo.setHasBeenRun(app, false);
        assertTrue(UserInfo.isInitialRun(app));

        // Uses start at 0, and each increment adds one.
        assertEquals(0, UserInfo.getUses(app));
        UserInfo.incrementUses(app);
        UserInfo.incrementUses(app);
        assertEquals(2, UserInfo.getUses(app));
    }

    /**
     * The first call creates and starts the location listener service and takes the shadow
     * location manager. Every call then broadcasts ACTION_UPDATE_LOCATION for a with the connected
     * flag and idles so the listener reacts. It then clears the recorded broadcasts so later
     * checks see only what follows.
     */
    private void update(boolean connected) {
        if (listener == null) {
            listenerService = Robolectric.buildService(TrackerServiceLocationListener.class).create().startCommand(0, 1);
            listener = listenerService.get();
            locations = shadowOf(app.getSystemService(LocationManager.class));
        }
        app.sendBroadcast(acl(ACTION_UPDATE_LOCATION, a).putExtra(EXTRA_DEVICE_CONNECTED, connected));
        looper.idle();
        shadowOf(app).clearBroadcastIntents();
    }

    /**
     * Delivers the location to the provider's registered listeners, idles, and asserts that the
     * listener stored it as a's latest fix, so every fix a test feeds must be persisted.
     */
    private Location fix(String provider, double lat) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        locations.simulateLocation(location);
        looper.idle();
        assertEquals(lat, db.getMostRecentLocation(a).getLat(), 0);
        return location;
    }

    private boolean listening(String provider) {
        return locations.getLocationUpdateListeners(provider).contains(listener);
    }

    @Test
    public void whileConnectedNetworkFixesEveryTwoMinutesAreStoredAndSent() {
        update(true);
        // One second after a connected update, the listener is registered for network fixes.
        looper.idleFor(Duration.ofSeconds(1));
        assertTrue(listening(NETWORK_PROVIDER));

        Location location = fix(NETWORK_PROVIDER, 52.5);

        // The fix is sent in a status broadcast, and the listener then stops listening until the
        // next request two minutes later.
        assertEquals(location, sent(ACTION_DEVICE_STATUS).getParcelableExtra(EXTRA_LOCATION));
        assertFalse(listening(NETWORK_PROVIDER));
        looper.idleFor(Duration.ofMinutes(2));
        assertTrue(listening(NETWORK_PROVIDER));

        // Destroying the service removes the registration and leaves no request pending two
        // minutes on.
        listenerService.destroy();
        assertFalse(listening(NETWORK_PROVIDER));
        looper.idleFor(Duration.ofMinutes(2));
        assertFalse(listening(NETWORK_PROVIDER));
    }

    @Test
    public void afterADisconnectGpsIsAskedFor30SecondsAndFixesAreStoredNotSent() {
        update(true);
        // A disconnected update turns to GPS, and a GPS fix is stored but, unlike in the connected
        // case, nothing is broadcast.
        update(false);
        assertTrue(listening(GPS_PROVIDER));
        fix(GPS_PROVIDER, 48.1);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // After another disconnected update, 30 seconds end GPS listening, and no network request
        // follows within two minutes.
        update(false);
        looper.idleFor(Duration.ofSeconds(30));
        assertFalse(listening(GPS_PROVIDER));
        looper.idleFor(Duration.ofMinutes(2));
        assertFalse(listening(NETWORK_PROVIDER));
    }
}
