package com.tallelor.headsettrackr.connections;

import android.util.Log;

import com.tallelor.headsettrackr.util.WebHelper;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the referral server for a referral link for an email address. The server answers the
 * posted form with JSON: success, and the referral_link made for that email.
 */
public class ReferralCodeClient {
    private static final String LOG_TAG = "ReferralCodeClient";
    /**
     * The referral server. A run or test points the app at another one with the system property
     * headsettrackr.referral.url.
     */
    public static final String REFERRAL_URL = "https://www.referral-host.example/referral";

    public static class ReferralCode {
        public final String referralLink;
        private final boolean success;

        ReferralCode(final boolean success, final String referralLink) {
            this.success = success;
            this.referralLink = referralLink;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Blocks until the server answers, so it must run off the UI thread. Returns null when the
     * request fails or the answer can't be read.
     */
    public static ReferralCode requestReferralCode(final String email) {
        final List<NameValuePair> args = new ArrayList<NameValuePair>();
        args.add(new BasicNameValuePair("email", email));
        final HttpResponse response = new WebHelper().postHTTPRequest(args,
                System.getProperty("headsettrackr.referral.url", REFERRAL_URL));
        if (response == null) {
            return null;
        }
        try {
            final JSONObject answer = new JSONObject(EntityUtils.toString(response.getEntity()));
            return new ReferralCode(answer.optBoolean("success"), answer.optString("referral_link", null));
        } catch (final IOException | JSONException e) {
            Log.w(LOG_TAG, "Unreadable referral answer", e);
            return null;
        }
    }
}
