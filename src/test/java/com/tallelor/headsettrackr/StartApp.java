/*
 * Launches the package's launcher activity through the full setup lifecycle and prints each
 * visible, non-empty text in its view tree. It then names the first activity that screen started,
 * or nothing.
 */
package com.tallelor.headsettrackr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host (the README's start command, not one of the tests): Robolectric
 * launches the manifest's launcher activity, and this prints what that screen shows and what it
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the launcher activity, whose class is loaded by name and started
        // with that same intent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + activity.getLocalClassName() + ", which shows:");
        print(activity.getWindow().getDecorView());
        // Only the first activity started during setup is reported, and any later ones stay in the
        // queue.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("and opens " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
    }

    /**
     * Walks depth-first in child order. An invisible or gone view hides its whole subtree, and
     * buttons print too since they are TextViews.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
