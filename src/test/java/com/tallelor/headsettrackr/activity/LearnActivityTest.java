/*
 * Tests for LearnActivity's four-page introduction, opened with the first-time flag. Pages are
 * reached with the next button or by tapping page indicators. assertShown is the shared check: it
 * confirms the pager position, lets the scroll settle, matches the fragment class for that
 * position, checks the page view lines up with the scroll, and requires only that page's indicator
 * to be selected.
 */
package com.tallelor.headsettrackr.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.tallelor.TestSupport;
import com.tallelor.headsettrackr.R;
import com.tallelor.headsettrackr.fragment.AboutTrackRFragment;
import com.tallelor.headsettrackr.fragment.DeviceDisconnectedFragment;
import com.tallelor.headsettrackr.fragment.GetTrackRFragment;
import com.tallelor.headsettrackr.fragment.HeadsetDetailsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LearnActivityTest {
    /**
     * Indexed by pager position; INDICATORS uses the same index, so entry i of each array
     * describes the same page.
     */
    private static final Class<?>[] PAGES = {AboutTrackRFragment.class, HeadsetDetailsFragment.class,
            DeviceDisconnectedFragment.class, GetTrackRFragment.class};
    private static final int[] INDICATORS = {R.id.first_selector, R.id.second_selector,
            R.id.third_selector, R.id.forth_selector};
    private LearnActivity activity;
    private ViewPager pager;
    private TextView next;

    @Before
    public void setUp() {
        TestSupport.resetAppState();
        activity = Robolectric.buildActivity(LearnActivity.class,
                new Intent().putExtra(LaunchActivity.EXTRA_IS_FIRST_TIME, true)).setup().get();
        pager = activity.findViewById(R.id.introduction_pager);
        next = activity.findViewById(R.id.next_textview);
    }

    /**
     * Three taps on next move from page 0 to page 3. On the last page the button reads "done", the
     * order link opens the shop as a VIEW intent with a campaign-tagged address, and one more tap
     * finishes the activity.
     */
    @Test
    public void nextPagesThroughTheFourPagesAndOnTheLastOrdersThenReadsDoneAndFinishes() {
        assertShown(0);
        for (int page = 1; page < 4; page++) {
            next.performClick();
            assertShown(page);
        }
        assertEquals(activity.getString(R.string.done), next.getText().toString());
        activity.findViewById(R.id.order_trackr_intro).performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://www.vendor-site.example/?utm_source=headsettracker&utm_medium=android"
                + "&utm_campaign=headsettracker", shop.getDataString());
        next.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipFinishes() {
        activity.findViewById(R.id.skip_textview).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Jumping forward to the last page and then back to page 1 must select only the tapped
     * indicator. The button label returns to "next" after leaving the last page.
     */
    @Test
    public void indicatorTapJumpsToItsPageWithOnlyItSelected() {
        activity.findViewById(R.id.forth_selector).performClick();
        assertShown(3);
        activity.findViewById(R.id.second_selector).performClick();
        assertShown(1);
        assertEquals(activity.getString(R.string.next), next.getText().toString());
    }

    private void assertShown(int page) {
        assertEquals(page, pager.getCurrentItem());
        // One second of looper time lets the posted frames of the smooth-scroll animation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll(); // the frame the host would draw ends the page scroll
        Fragment shown = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page);
        assertEquals(PAGES[page], shown.getClass());
        // The page's left edge matches the pager's scroll offset only after the scroll has ended
        // on that page.
        assertEquals(pager.getScrollX(), shown.getView().getLeft());
        for (int i = 0; i < INDICATORS.length; i++) {
            assertEquals(i == page, activity.findViewById(INDICATORS[i]).isSelected());
        }
    }
}
