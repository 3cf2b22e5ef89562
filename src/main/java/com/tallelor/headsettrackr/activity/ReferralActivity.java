/*
 * Screen where a user enters an email address to obtain a referral link, which they can then
 * share, or can open the purchase page instead. Tapping the join button, or the keyboard Done
 * action, validates the address, shows a loading indicator and runs ReferralTask, which requests
 * the code off the main thread. On success, onPostExecute stores the result in refCode and swaps
 * the email form for a panel showing the link, which the share button then reads. On failure, a
 * toast tells a missing network apart from other errors. Analytics events record each share, each
 * purchase click and the outcome of each request.
 */
package com.tallelor.headsettrackr.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallelor.headsettrackr.R;
import com.tallelor.headsettrackr.connections.ReferralCodeClient;
import com.tallelor.headsettrackr.helper.AnalyticsConstants;
import com.tallelor.headsettrackr.util.AnalyticsHelper;
import com.tallelor.headsettrackr.util.KeyboardHelper;

public class ReferralActivity extends AppCompatActivity {
    public static final String CAMPAIGN = "utm_campaign";
    /**
     * Built once at class load. appendQueryParameter adds a utm_campaign pair with the value
     * button_launch_screen to the query already present in the parsed string.
     */
    public static final Uri URI_TRACKR_HOME = Uri.parse("http://www.vendor-site.example/bravo/checkout/?utm_source=headsettracker&utm_medium=android&utm_campaign=headsettracker").buildUpon().appendQueryParameter(CAMPAIGN, "button_launch_screen").build();
    private EditText email;
    private AnalyticsHelper analyticsHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);
        analyticsHelper = new AnalyticsHelper(this);

        final Button noDeviceJoinButton = (Button) findViewById(R.id.no_device_join_button);

        email = (EditText) findViewById(R.id.no_device_email);
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Routing Done through performClick keeps validation and the request in one place,
                // the button listener. Other actions return false, so their default behaviour
                // continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    noDeviceJoinButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard whenever the field loses focus.
                if (!hasFocus) {
                    KeyboardHelper.hideKeyboard(ReferralActivity.this,v);
                }
            }
        });

        noDeviceJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invalid input stops here, with the field's error already set by validateEmail,
                // so no request starts and no loading indicator appears.
                if (validateEmail()) {
                    findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is dismissed here as well, because the focus listener hides it
                    // only when the field loses focus.
                    imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                    new ReferralTask().execute(email.getText().toString());
                }
            }
        });

        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsHelper.addEvent(AnalyticsConstants.REFERRAL_PAGE_CATEGORY,
                        AnalyticsConstants.REFERRAL_PAGE_ACTION_SHARE);

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The share text and the link are joined by a single space. The link comes from
                // refCode, which only a successful ReferralTask assigns.
                String shareBody = getResources().getString(R.string.share_content) + " " + refCode.referralLink;
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
            }
        });

        findViewById(R.id.buy_one_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analyticsHelper.addEvent(AnalyticsConstants.ORDER_MORE_DEVICES_CATEGORY,
                        AnalyticsConstants.ORDER_MORE_DEVICES_ACTION_REFERRAL);
                startActivity(new Intent(Intent.ACTION_VIEW, URI_TRACKR_HOME));
            }
        });
    }

    private boolean validateEmail() {
        boolean validated = true;
        if (TextUtils.isEmpty(email.getText()) || !Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches()) {
            validated = false;
        }
        if (!validated) {
            email.setError(getString(R.string.error_no_email));
        }
        return validated;
    }

    /**
     * Written only in onPostExecute on the UI thread, after a successful request, and read by the
     * share button.
     */
    private ReferralCodeClient.ReferralCode refCode;

    private class ReferralTask extends AsyncTask<String, Void, ReferralCodeClient.ReferralCode> {
        @Override
        protected ReferralCodeClient.ReferralCode doInBackground(String... params) {
            String email = params[0];
            ReferralCodeClient.ReferralCode referralCode = ReferralCodeClient.requestReferralCode(email);
            return referralCode;
        }

        @Override
        protected void onPostExecute(ReferralCodeClient.ReferralCode referralCode) {
            // Runs on the UI thread once the request returns, so views can be changed directly.
            // The loading indicator is hidden on both outcomes.
            findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Connectivity is checked only to choose the failure message. A null active network
            // counts as disconnected.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            // A null result and a result whose isSuccess is false both take the failure branch.
            if (referralCode != null && referralCode.isSuccess()) {
                analyticsHelper.addEvent(AnalyticsConstants.REFERRAL_PAGE_CATEGORY,
                        AnalyticsConstants.REFERRAL_PAGE_ACTION_EMAIL,
                        AnalyticsConstants.REFERRAL_PAGE_LABEL_SUCCESS);
                ReferralActivity.this.refCode = referralCode;
                final LinearLayout referralLayout = (LinearLayout) findViewById(R.id.show_referral_layout);
                findViewById(R.id.enter_referral_email_layout).setVisibility(View.GONE);
                referralLayout.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.referral_link)).setText(referralCode.referralLink);
            } else {
                analyticsHelper.addEvent(AnalyticsConstants.REFERRAL_PAGE_CATEGORY,
                        AnalyticsConstants.REFERRAL_PAGE_ACTION_EMAIL,
                        AnalyticsConstants.REFERRAL_PAGE_LABEL_FAILED);
                if (!isConnected) {
                    Toast.makeText(ReferralActivity.this, R.string.no_network, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ReferralActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                }
            }

        }
    }
}
