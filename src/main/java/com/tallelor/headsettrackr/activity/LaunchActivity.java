/*
 * Entry screen that starts background services and then either forwards to the home screen when a
 * device is already stored or offers buttons for the instructions, referral and add-item screens.
 * onCreate handles the startup routing, and a first run also opens LearnActivity on top. The
 * instruction and referral screens are started for a result. A dim overlay is shown while they
 * open, and onResume hides it again. Whether this screen closes afterwards depends on the result
 * code that onActivityResult receives.
 */
package com.tallelor.headsettrackr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.tallelor.bluetoothtracker.db.Preferences;
import com.tallelor.bluetoothtracker.service.TrackerServiceLocationListener;
import com.tallelor.headsettrackr.R;
import com.tallelor.headsettrackr.crowd.CrowdService;
import com.tallelor.headsettrackr.helper.AnalyticsConstants;
import com.tallelor.headsettrackr.util.AnalyticsHelper;

public class LaunchActivity extends Activity {

    private ImageView background;
    /**
     * Both result-returning launches share this code, so onActivityResult treats the instruction
     * and referral screens alike.
     */
    private static final int REQUEST_CODE = 454;
    private AnalyticsHelper analyticsHelper = null;
    public static final String EXTRA_IS_FIRST_TIME = "isFirstTime";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        analyticsHelper = new AnalyticsHelper(this);

        // CrowdService is only started on Android 4.3 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startService(new Intent(this, CrowdService.class));
        }

        background = (ImageView) findViewById(R.id.modal_shadow);
        background.setVisibility(View.GONE);
        startService(new Intent(this, TrackerServiceLocationListener.class));

        // finish() does not return early, so the first-run check below still runs even after
        // forwarding to HomeActivity.
        if (Preferences.DeviceProperties.hasDevice(this)) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
        if (Preferences.UserInfo.isInitialRun(this)) {
            // The flag is set before LearnActivity starts, so the tutorial opens automatically
            // only on the first launch.
            Preferences.UserInfo.setHasBeenRun(this, true);
            Intent learnActivity = new Intent(this, LearnActivity.class);
            learnActivity.putExtra(EXTRA_IS_FIRST_TIME, true);
            startActivity(learnActivity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        background.setVisibility(View.GONE);
    }

    /**
     * Shows the overlay before the new screen appears, and onResume hides it when the user comes
     * back.
     */
    public void launchActivity(View view) {
        background.setVisibility(View.VISIBLE);
        Intent startingIntent = new Intent(this, LearnActivity.class);
        startActivityForResult(startingIntent, REQUEST_CODE);
        analyticsHelper.addEvent(AnalyticsConstants.LAUNCH_SCREEN_CATEGORY,
                AnalyticsConstants.INSTRUCTION_SCREEN_ACTION_ORIGIN);
    }

    public void freeTrackr(View view) {
        background.setVisibility(View.VISIBLE);
        Intent startingIntent = new Intent(this, ReferralActivity.class);
        startActivityForResult(startingIntent, REQUEST_CODE);
        analyticsHelper.addEvent(AnalyticsConstants.LAUNCH_SCREEN_CATEGORY,
                AnalyticsConstants.REFERRAL_PAGE_ACTION_ORIGIN);
    }

    /**
     * Started without a result, and this screen is closed, so going back from the add-item screen
     * skips the launch screen.
     */
    public void addItem(View v) {
        Intent startScanning = new Intent(this, AddItemActivity.class);
        startActivity(startScanning);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // Only a result other than RESULT_CANCELED closes this screen. LearnActivity finishes
            // without setting a result, which arrives as RESULT_CANCELED, so returning from it
            // keeps the launch screen open.
            if (resultCode != RESULT_CANCELED) {
                finish();
            }
        }
    }
}
