package com.tallelor;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallelor.bluetoothtracker.db.TrackerServicePersistenceHelper;
import com.tallelor.bluetoothtracker.service.TrackerService;
import com.tallelor.bluetoothtracker.utility.NotificationHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the host's part (devices, the bound service) and the app's static state.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * The database helper and the notification helper are singletons that outlive a test in one
     * sandbox: each test starts them anew on its own application.
     */
    public static void resetAppState() {
        ReflectionHelpers.setStaticField(TrackerServicePersistenceHelper.class, "theInstance", null);
        ReflectionHelpers.setStaticField(NotificationHelper.class, "theInstance", null);
    }

    public static BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    /**
     * Creates TrackerService as the host would and hands its own binder to every bindService call
     * for it.
     */
    public static TrackerService bindTrackerService() {
        TrackerService service = Robolectric.buildService(TrackerService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrackerService.class), service.onBind(null));
        return service;
    }

    /**
     * Runs the main looper until the condition holds, for work finished on other threads.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * The shown view whose text is the string resource, such as a button without an id.
     */
    public static View viewWithText(Activity activity, int stringId) {
        return find(activity.getWindow().getDecorView(), activity.getString(stringId));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
