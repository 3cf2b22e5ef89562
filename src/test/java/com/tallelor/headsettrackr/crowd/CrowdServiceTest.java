/*
 * Tests for CrowdService, which runs one Bluetooth LE scan when crowd GPS is on and stops itself.
 * setUp turns the default adapter on so it hands out an LE scanner. The first test feeds a result
 * straight into the app's scan callbacks, waits for the service to stop, and checks that the scan
 * ended and the found address was logged. The second test shows that with crowd GPS off no scan is
 * started.
 */
package com.tallelor.headsettrackr.crowd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.tallelor.TestSupport;
import com.tallelor.bluetoothtracker.db.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrowdServiceTest {
    private BluetoothLeScanner scanner;

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        scanner = adapter.getBluetoothLeScanner();
        assertNotNull(scanner);
    }

    private CrowdService start() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(CrowdService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void withCrowdGpsOnOneScanCollectsTheAdvertisersThenTheServiceStops() throws Exception {
        CrowdService service = start();
        assertEquals(1, shadowOf(scanner).getActiveScans().size());
        // ScanResult needs a ScanRecord, so one is built through the platform's hidden static
        // parser via reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, new byte[] {2, 1, 6}));
        // The shadow delivers added results only through a non-empty filter list; the app scans with none.
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(TestSupport.device("00:00:00:00:00:0B", "B", 0), record, -60, 0));
        }

        // Stopping happens after the scan completes, so the test polls instead of asserting right
        // away.
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());

        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
        // The first log entry under this tag must name the delivered address, which shows the
        // result reached the collected set.
        assertEquals("Scan completed, devices found: [00:00:00:00:00:0B]",
                ShadowLog.getLogsForTag("DeviceDiscoverer").get(0).msg);
    }

    /**
     * With crowd GPS switched off before start, the service must stop within the start command
     * itself, so no wait is needed.
     */
    @Test
    public void withCrowdGpsOffItScansNothingAndStops() {
        Preferences.UserInfo.toggleCrowdGps(RuntimeEnvironment.getApplication(), false);

        CrowdService service = start();

        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
