/*
 * Tests for ReferralActivity's email form, share action and buy action. The request runs
 * asynchronously, so results are awaited with TestSupport.waitFor. URL names a system property
 * that holds the referral endpoint. One test points it at a closed port to force a failed request
 * and restores it afterwards.
 */
package com.tallelor.headsettrackr.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tallelor.TestSupport;
import com.tallelor.headsettrackr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReferralActivityTest {
    /**
     * This is the property key, not an address; its value is read and replaced in the
     * refused-request test.
     */
    private static final String URL = "headsettrackr.referral.url";
    private ReferralActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        activity = Robolectric.setupActivity(ReferralActivity.class);
    }

    /**
     * A valid email must produce a link path of ten lowercase hex characters, show the result
     * layout and hide the form. Share wraps a send intent in a chooser, and its text ends with a
     * space and the link. Buy opens URI_TRACKR_HOME.
     */
    @Test
    public void aGoodEmailGetsALinkThatReplacesTheFormAndIsSharedAndBuyOpensTheShop() throws Exception {
        join("bob@example.com");
        TestSupport.waitFor(() -> activity.findViewById(R.id.show_referral_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.enter_referral_email_layout).getVisibility());
        String link = ((TextView) activity.findViewById(R.id.referral_link)).getText().toString();
        assertTrue(link, link.matches("http://localhost:8089/r/[0-9a-f]{10}"));

        activity.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + link));

        activity.findViewById(R.id.buy_one_button).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(ReferralActivity.URI_TRACKR_HOME, buy.getData());
    }

    /**
     * An empty address and one without a dot in the domain must both set the field error, leave
     * the loading view hidden and leave the link empty. A new activity is built per email, so one
     * case's error cannot leak into the next.
     */
    @Test
    public void anEmptyOrMalformedEmailSetsTheFieldErrorAndSendsNothing() {
        for (String email : new String[] {"", "bob@example"}) {
            activity = Robolectric.setupActivity(ReferralActivity.class);
            join(email);
            EditText field = activity.findViewById(R.id.no_device_email);
            assertEquals(activity.getString(R.string.error_no_email), String.valueOf(field.getError()));
            assertNotEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
            assertEquals("", ((TextView) activity.findViewById(R.id.referral_link)).getText().toString());
        }
    }

    /**
     * Binding port 0 gets a free port. Closing the socket before the request leaves nothing
     * listening there, so the connection is refused and the activity must toast the unknown-error
     * string.
     */
    @Test
    public void aRefusedRequestWhileConnectedShowsUnknownError() throws Exception {
        String server = System.getProperty(URL);
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(URL, "http://localhost:" + closed.getLocalPort() + "/referral");
        }
        try {
            join("bob@example.com");
            TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored in finally so a failed assertion cannot leave later tests pointed at the
            // dead port.
            System.setProperty(URL, server);
        }
    }

    /**
     * Fills the email field and taps join, the same path a user takes.
     */
    private void join(String email) {
        ((EditText) activity.findViewById(R.id.no_device_email)).setText(email);
        activity.findViewById(R.id.no_device_join_button).performClick();
    }
}
