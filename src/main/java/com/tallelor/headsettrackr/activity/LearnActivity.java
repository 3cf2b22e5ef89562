/*
 * Four-page swipeable tutorial whose pages, footer labels and row of four selector dots are kept
 * in step through the shared position field. Swiping fires onPageSelected, and tapping a dot sets
 * position directly; both paths go through goToIndex, which relabels Next/Skip and moves the
 * selected dot. Next logs the page it leaves and advances, finishing on the last page, while Skip
 * finishes at once. Index i means page i in FragmentPageAdapter and selector i in selectors, so
 * both lists must keep the same order and length.
 */
package com.tallelor.headsettrackr.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelor.headsettrackr.R;
import com.tallelor.headsettrackr.fragment.AboutTrackRFragment;
import com.tallelor.headsettrackr.fragment.DeviceDisconnectedFragment;
import com.tallelor.headsettrackr.fragment.GetTrackRFragment;
import com.tallelor.headsettrackr.fragment.HeadsetDetailsFragment;
import com.tallelor.headsettrackr.helper.AnalyticsConstants;
import com.tallelor.headsettrackr.util.AnalyticsHelper;

import java.text.MessageFormat;
import java.util.ArrayList;

public class LearnActivity extends FragmentActivity {

    /**
     * Static and filled once by the initializer below. Its size (4) is the page count that the
     * Next handler and goToIndex compare against.
     */
    private static ArrayList<Integer> selectors = new ArrayList<Integer>();
    private static final String GET_TRACKR_URI = "http://www.vendor-site.example/?utm_source=headsettracker&utm_medium=android&utm_campaign=headsettracker";
    private boolean isFirstTime;
    int position = 0;

    static {
        selectors.add(R.id.first_selector);
        selectors.add(R.id.second_selector);
        selectors.add(R.id.third_selector);
        selectors.add(R.id.forth_selector);
    }

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    Button orderButton;
    TextView next;
    TextView skip;
    private AnalyticsHelper analyticsHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false when the activity is opened without the extra that LaunchActivity sets
        // on the first run.
        isFirstTime = getIntent().getBooleanExtra(LaunchActivity.EXTRA_IS_FIRST_TIME, false);

        setContentView(R.layout.activity_learn);
        analyticsHelper = new AnalyticsHelper(this);

        viewPager = (ViewPager) this.findViewById(R.id.introduction_pager);
        // A limit of 4 pages on each side keeps all four pages alive at once, so swiping never
        // recreates them.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                goToIndex(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        pagerAdapter = new FragmentPageAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        next = (TextView) findViewById(R.id.next_textview);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is logged before the increment, so its label names the page being
                // left. For example, on the last page position goes from 3 to 4, which is not
                // below 4, so the tutorial finishes instead of paging.
                analyticsHelper.addEvent(AnalyticsConstants.INSTRUCTION_SCREEN_CATEGORY,
                        AnalyticsConstants.INSTRUCTION_SCREEN_ACTION_DONE,
                        MessageFormat.format(AnalyticsConstants.INSTRUCTION_SCREEN_LABEL_FROM_SCREEN, position));
                position++;
                if (position < selectors.size()) {
                    // setCurrentItem fires onPageSelected, which calls goToIndex to refresh the
                    // labels and dots.
                    viewPager.setCurrentItem(position);
                } else {
                    startNextActivity();
                }
            }
        });

        skip = (TextView) findViewById(R.id.skip_textview);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() only schedules teardown, so the skip event below is still recorded.
                startNextActivity();
                analyticsHelper.addEvent(AnalyticsConstants.INSTRUCTION_SCREEN_CATEGORY,
                        AnalyticsConstants.INSTRUCTION_SCREEN_ACTION_SKIP,
                        MessageFormat.format(AnalyticsConstants.INSTRUCTION_SCREEN_LABEL_FROM_SCREEN, position));
            }
        });

        orderButton = (Button) findViewById(R.id.order_trackr_intro);

        // goToIndex is not called during creation, so the first dot is selected here and the
        // Next/Skip text comes from the layout.
        findViewById(R.id.first_selector).setSelected(true);

        ImageView first = (ImageView) findViewById(R.id.first_selector);
        first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each dot sets position and updates the footer itself, then moves the pager. Any
                // onPageSelected that follows repeats goToIndex with the same index.
                position = 0;
                goToIndex(position);
                viewPager.setCurrentItem(position);
            }
        });


        ImageView second = (ImageView) findViewById(R.id.second_selector);
        second.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                position = 1;
                goToIndex(position);
                viewPager.setCurrentItem(position);
            }
        });


        ImageView third = (ImageView) findViewById(R.id.third_selector);
        third.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                position = 2;
                goToIndex(position);
                viewPager.setCurrentItem(position);
            }
        });


        ImageView forth = (ImageView) findViewById(R.id.forth_selector);
        forth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                position = 3;
                goToIndex(position);
                viewPager.setCurrentItem(position);
            }
        });

    }

    /**
     * Also overwrites position, which keeps the Next counter in step when the user swipes instead
     * of tapping. On the last index (3), Next reads as done and Skip takes the empty string
     * resource; on any other index both labels revert. All dots are cleared before the one for
     * index is selected, so exactly one stays highlighted. An index outside 0 to 3 throws from
     * selectors.get.
     */
    public void goToIndex(int index) {
        position = index;
        if (position == selectors.size() - 1) {
            next.setText(getResources().getString(R.string.done));
            skip.setText(getResources().getString(R.string.empty));
        } else {
            next.setText(getResources().getString(R.string.next));
            skip.setText(getResources().getString(R.string.skip));
        }
        for (Integer selection : selectors) {
            findViewById(selection).setSelected(false);
        }
        findViewById(selectors.get(index)).setSelected(true);
    }

    /**
     * Just closes the tutorial. No result is set, so a caller that started it for a result
     * receives RESULT_CANCELED.
     */
    public void startNextActivity() {
        finish();
    }

    /**
     * Takes the clicked View, the signature used by layout-declared click handlers. Logs the
     * learn-more event, then opens GET_TRACKR_URI in whatever app handles ACTION_VIEW.
     */
    public void getTrackrURL(View view) {
        analyticsHelper.addEvent(AnalyticsConstants.INSTRUCTION_SCREEN_CATEGORY,
                AnalyticsConstants.INSTRUCTION_SCREEN_ACTION_LEARN_MORE);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(GET_TRACKR_URI));
        startActivity(i);
    }

    private class FragmentPageAdapter extends FragmentStatePagerAdapter {

        /**
         * The fragments are built once in the constructor, and getItem returns the same instances,
         * in the same order as selectors.
         */
        private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        public FragmentPageAdapter(FragmentManager fm) {
            super(fm);
            fragments.add(new AboutTrackRFragment());
            fragments.add(new HeadsetDetailsFragment());
            fragments.add(new DeviceDisconnectedFragment());
            fragments.add(new GetTrackRFragment());
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

}
