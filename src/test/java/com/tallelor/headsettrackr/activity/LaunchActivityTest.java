/*
 * Tests for the routes LaunchActivity takes, chosen by what is stored in preferences. A first run
 * opens the tutorial and starts two services. A run after a device was added jumps to home. A
 * later run with no device offers the tutorial, the referral screen and adding a headset. setUp
 * resets app state, so without further setup the run counts as the first.
 */
package com.tallelor.headsettrackr.activity;

import android.content.Intent;
import android.view.View;

import com.tallelor.TestSupport;
import com.tallelor.bluetoothtracker.db.Preferences;
import com.tallelor.bluetoothtracker.service.TrackerServiceLocationListener;
import com.tallelor.headsettrackr.R;
import com.tallelor.headsettrackr.crowd.CrowdService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Before
    public void setUp() {
        TestSupport.resetAppState();
    }

    /**
     * Besides the tutorial with the first-time flag, the app must start the crowd service and then
     * the location-listener service. getNextStartedService pops services in start order, so the
     * order of these checks matters.
     */
    @Test
    public void firstRunStoresThatItRanOpensTheTutorialAndStartsTheServices() {
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);

        assertFalse(Preferences.UserInfo.isInitialRun(activity));
        // getNextStartedActivity consumes the recorded intent, so each started activity is checked
        // once.
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(LearnActivity.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(tutorial.getBooleanExtra(LaunchActivity.EXTRA_IS_FIRST_TIME, false));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(CrowdService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(TrackerServiceLocationListener.class.getName(),
                app.getNextStartedService().getComponent().getClassName());
    }

    /**
     * Both a device and the has-run flag are set, so the activity must go straight to home and
     * finish itself.
     */
    @Test
    public void withADeviceAddedItOpensHomeAndFinishes() {
        Preferences.DeviceProperties.addDevice(RuntimeEnvironment.getApplication());
        Preferences.UserInfo.setHasBeenRun(RuntimeEnvironment.getApplication(), true);

        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);

        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Already run but no device added. The modal shadow starts hidden and becomes visible once the
     * tutorial opens for a result. The tutorial and referral screens share one request code. Add
     * headset starts AddItemActivity as a plain start and finishes this screen.
     */
    @Test
    public void buttonsOpenTutorialAndReferralForAResultWithTheShadowShownAndAddHeadset() {
        Preferences.UserInfo.setHasBeenRun(RuntimeEnvironment.getApplication(), true);
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        View shadow = activity.findViewById(R.id.modal_shadow);
        assertEquals(View.GONE, shadow.getVisibility());

        TestSupport.viewWithText(activity, R.string.learn_more).performClick();
        ShadowActivity.IntentForResult learn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LearnActivity.class.getName(), learn.intent.getComponent().getClassName());
        assertEquals(View.VISIBLE, shadow.getVisibility());

        TestSupport.viewWithText(activity, R.string.free_trackr).performClick();
        ShadowActivity.IntentForResult referral = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ReferralActivity.class.getName(), referral.intent.getComponent().getClassName());
        assertEquals(learn.requestCode, referral.requestCode);

        TestSupport.viewWithText(activity, R.string.add_headset).performClick();
        assertEquals(AddItemActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
