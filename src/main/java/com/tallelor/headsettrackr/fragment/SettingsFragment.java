/*
 * Builds the settings screen and keeps every control in step with Preferences. Each control is
 * loaded from storage in onCreateView and written back as soon as the user changes it. The
 * controls are two alert-volume sliders moving in 25 percent steps, a device-name field, a
 * remove-device confirmation, switches for crowd GPS and silent mode, and an order button. The
 * order button's label is drawn at random from a string list on every resume. Analytics events
 * record each change, and the current switch states are also logged each time the view is created.
 * onCreateView must run before onResume, because resetRandomString writes to the button created
 * there.
 */
package com.tallelor.headsettrackr.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.tallelor.bluetoothtracker.db.Preferences;
import com.tallelor.headsettrackr.R;
import com.tallelor.headsettrackr.activity.HomeActivity;
import com.tallelor.headsettrackr.activity.LaunchActivity;
import com.tallelor.headsettrackr.dialog.TrackRAlertDialog;
import com.tallelor.headsettrackr.helper.AnalyticsConstants;
import com.tallelor.headsettrackr.util.AnalyticsHelper;
import com.tallelor.headsettrackr.util.KeyboardHelper;

import java.util.Random;

public class SettingsFragment extends Fragment {
    private static final String LOG_TAG = SettingsFragment.class.getSimpleName();
    private static final String GET_TRACKR_URI =
            "http://shop.example/checkout/?utm_source=app&utm_medium=android&utm_campaign=app";

    /**
     * Label choices for the order button; the array holds 26 entries, so valid indexes run from 0
     * to 25.
     */
    private final static int TRACKR_STRINGS[] = {R.string.track_bike, R.string.track_cat, R.string.track_luggage,
            R.string.track_keys, R.string.track_wallet, R.string.track_remote, R.string.track_purse,
            R.string.track_dog, R.string.track_kite,
            R.string.track_backpack, R.string.track_camera, R.string.track_bag, R.string.track_glasses,
            R.string.track_headphones, R.string.track_laptop, R.string.track_car, R.string.track_tablet,
            R.string.track_notebook, R.string.track_drone, R.string.track_bottle,
            R.string.track_umbrella, R.string.track_jacket, R.string.track_snowboard, R.string.track_skateboard,
            R.string.track_skis, R.string.track_surfboard};

    /**
     * Label picked most recently by resetRandomString, sent with the order analytics event so the
     * event carries the text the user saw.
     */
    public String randomOrderString;

    /**
     * Percent represented by one slider step, used to convert between stored percent and slider
     * progress.
     */
    private static final int VOLUME_MULTIPLE = 25;

    private SeekBar deviceVolumeSeekBar;
    private SeekBar phoneVolumeSeekBar;
    private TextView deviceVolumePercent;
    private TextView phoneVolumePercent;
    private EditText editText;
    private Switch crowdGPSSwitch;
    private Switch silentModeSwitch;
    private Button orderTrackR;
    private ImageView removeDevice;
    TrackRAlertDialog removeDialog;

    /**
     * Values read once in onCreateView; the switches' listeners write Preferences directly and do
     * not update these fields.
     */
    private boolean isGPSEnabled;
    private boolean isSilentMode;

    private AnalyticsHelper analyticsHelper = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        analyticsHelper = new AnalyticsHelper(getActivity());

        phoneVolumeSeekBar = (SeekBar) view.findViewById(R.id.phone_seek);
        deviceVolumeSeekBar = (SeekBar) view.findViewById(R.id.device_seek);

        int volPercent = Preferences.DeviceProperties.getPhoneAlertVolume(getActivity());

        // Caps stored values above 100; values below zero are not adjusted.
        if (volPercent > 100)
            volPercent = 100;

        // Integer division rounds down to a step, so a stored 60 gives progress 2 while the label
        // still reads "60%" until the slider moves.
        phoneVolumeSeekBar.setProgress(volPercent / VOLUME_MULTIPLE);
        phoneVolumePercent = (TextView) view.findViewById(R.id.phone_percent);
        phoneVolumePercent.setText(volPercent + "%");
        // Attached after setProgress, so positioning the slider from storage neither saves nor
        // logs an event.
        phoneVolumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Converts the step back to percent, so step 3 saves and logs 75. fromUser is
                // ignored, so programmatic progress changes also save and log.
                int vol = progressValue * VOLUME_MULTIPLE;
                phoneVolumePercent.setText(vol + "%");
                Preferences.DeviceProperties.setPhoneAlertVolume(getActivity(), vol);
                analyticsHelper.addEvent(AnalyticsConstants.SETTINGS_MENU_CATEGORY,
                        AnalyticsConstants.SETTINGS_MENU_ACTION_PHONE_VOLUME, vol);
            }
        });
        phoneVolumeSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops a scrolling parent from taking over the drag, and returning false leaves
                // the touch for the SeekBar to handle.
                phoneVolumeSeekBar.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Device volume uses the same clamp, step conversion and listener order as the phone
        // volume above.
        volPercent = Preferences.DeviceProperties.getDeviceAlertVolume(getActivity());
        if (volPercent > 100) {
            volPercent = 100;
        }

        deviceVolumeSeekBar.setProgress(volPercent / VOLUME_MULTIPLE);
        deviceVolumePercent = (TextView) view.findViewById(R.id.device_percent);
        deviceVolumePercent.setText(volPercent + "%");
        deviceVolumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                int vol = progressValue * VOLUME_MULTIPLE;
                deviceVolumePercent.setText(vol + "%");
                Preferences.DeviceProperties.setDeviceAlertVolume(getActivity(), vol);
                analyticsHelper.addEvent(AnalyticsConstants.SETTINGS_MENU_CATEGORY,
                        AnalyticsConstants.SETTINGS_MENU_ACTION_DEVICE_VOLUME, vol);
            }
        });
        deviceVolumeSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                deviceVolumeSeekBar.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        editText = (EditText) view.findViewById(R.id.edit_text_name);
        // Falls back to the default headset string when no name has been saved.
        String currentDeviceName = Preferences.DeviceProperties.getDeviceName(getActivity(), getResources()
                .getString(R.string.my_headset));
        editText.setText(currentDeviceName);
        editText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action saves and hides the keyboard; any other action returns
                // false so the editor keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setDeviceName(editText.getText().toString());
                    KeyboardHelper.hideKeyboard(getActivity(), v);
                    handled = true;
                    analyticsHelper.addEvent(AnalyticsConstants.SETTINGS_MENU_CATEGORY,
                            AnalyticsConstants.SETTINGS_MENU_ACTION_EDIT_NAME);
                }
                return handled;
            }
        });

        /* Save the device name when the field loses focus. */
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    KeyboardHelper.hideKeyboard(getActivity(), v);
                    // Losing focus also saves, so pressing Done and then leaving the field writes
                    // the same name twice.
                    setDeviceName(editText.getText().toString());
                }
            }
        });

        removeDevice = (ImageView) view.findViewById(R.id.trash_icon);
        removeDevice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                removeDialog = new TrackRAlertDialog();
                removeDialog.setTitle(getResources().getString(R.string.remove_device));
                removeDialog.setMessage(getResources().getString(R.string.confirm_remove_device));
                // "Yes" is wired to the negative button and "No" to the positive one. The removal
                // path casts the host to HomeActivity, so this fragment must be hosted by that
                // activity.
                removeDialog.setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((HomeActivity) getActivity()).removeDevice();
                        // The intent is built before finish so getActivity is still usable. finish
                        // and startActivity are both issued from this click, replacing the home
                        // screen with the launch screen.
                        Intent i = new Intent(getActivity(), LaunchActivity.class);
                        dialog.dismiss();
                        getActivity().finish();
                        startActivity(i);
                        analyticsHelper.addEvent(AnalyticsConstants.SETTINGS_MENU_CATEGORY,
                                AnalyticsConstants.SETTINGS_MENU_ACTION_REMOVE);
                    }
                });
                removeDialog.setPositiveButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                // Shown without a tag, so it cannot later be looked up in the fragment manager by
                // tag.
                removeDialog.show(getFragmentManager(), null);
            }
        });

        // Logs the current state every time the view is created, separately from any change the
        // user makes.
        isGPSEnabled = Preferences.UserInfo.crowdGpsEnabled(getActivity());

        if (isGPSEnabled) {
            analyticsHelper.addEvent(AnalyticsConstants.SETTINGS_MENU_CATEGORY,
                    AnalyticsConstants.SETTINGS_MENU_ACTION_GPS_ENABLED,
                    AnalyticsConstants.SETTINGS_MENU_LABEL_ON);
        } else {
            analyticsHelper.addEvent(AnalyticsConstants.SETTINGS_MENU_CATEGORY,
                    AnalyticsConstants.SETTINGS_MENU_ACTION_GPS_ENABLED,
                    AnalyticsConstants.SETTINGS_MENU_LABEL_OFF);
        }

        crowdGPSSwitch = (Switch) view.findViewById(R.id.crowd_switch);
        crowdGPSSwitch.setChecked(isGPSEnabled);
        // A click listener rather than a checked-change listener, so setChecked above does not
        // write Preferences. By the time the click fires, isChecked already holds the new state.
        crowdGPSSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Preferences.UserInfo.toggleCrowdGps(getActivity(), crowdGPSSwitch.isChecked());
            }
        });

        // Silent mode follows the same pattern: log the state on creation, then persist only on
        // user clicks.
        isSilentMode = Preferences.UserInfo.isSilentMode(getActivity());

        if (isSilentMode) {
            analyticsHelper.addEvent(AnalyticsConstants.SETTINGS_MENU_CATEGORY,
                    AnalyticsConstants.SETTINGS_MENU_ACTION_SILENT_MODE,
                    AnalyticsConstants.SETTINGS_MENU_LABEL_ON);
        } else {
            analyticsHelper.addEvent(AnalyticsConstants.SETTINGS_MENU_CATEGORY,
                    AnalyticsConstants.SETTINGS_MENU_ACTION_SILENT_MODE,
                    AnalyticsConstants.SETTINGS_MENU_LABEL_OFF);
        }

        silentModeSwitch = (Switch) view.findViewById(R.id.silent_switch);
        silentModeSwitch.setChecked(isSilentMode);
        silentModeSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Preferences.UserInfo.toggleSilentMode(getActivity(), silentModeSwitch.isChecked());
            }
        });

        orderTrackR = (Button) view.findViewById(R.id.order_trackr);
        orderTrackR.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getTrackrDevice();
            }

        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks a fresh label on every resume, so the button text can change each time the user
        // returns to this screen.
        resetRandomString();
    }

    /**
     * Opens the shop URL in whichever app handles ACTION_VIEW, then logs the label currently shown
     * on the button.
     */
    private void getTrackrDevice() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(GET_TRACKR_URI));

        startActivity(i);
        analyticsHelper.addEvent(AnalyticsConstants.ORDER_MORE_DEVICES_CATEGORY,
                AnalyticsConstants.ORDER_MORE_DEVICES_ACTION_SETTINGS, randomOrderString);
    }

    /**
     * Requires onCreateView to have run, because it writes to orderTrackR. It updates both the
     * button text and the value later sent with the order event.
     */
    public void resetRandomString() {
        String randomString = getRandomString();
        randomOrderString = randomString;
        orderTrackR.setText(randomString);
    }

    private String getRandomString() {
        Random rn = new Random();
        // nextInt gives a uniform index from 0 to length - 1, and a new Random is created on each
        // call.
        int number = rn.nextInt(TRACKR_STRINGS.length);

        return getResources().getString(TRACKR_STRINGS[number]);
    }

    private void setDeviceName(String name) {
        // Null or empty names are ignored. Clearing the field therefore keeps the previously saved
        // name while the field shows blank.
        if (name != null && !TextUtils.isEmpty(name)) {
            Preferences.DeviceProperties.setDeviceName(getActivity(), name);
        }
    }

}
