package com.tallelor.headsettrackr.util;

import android.content.Context;
import android.util.Log;

/**
 * The screens' hand-over point to an analytics service. No analytics service is part of this
 * project, so this plain stand-in records each event in the log instead.
 */
public class AnalyticsHelper {
    private static final String LOG_TAG = "Analytics";

    public AnalyticsHelper(final Context context) {
    }

    public void addEvent(final String category, final String action) {
        Log.i(LOG_TAG, category + " / " + action);
    }

    public void addEvent(final String category, final String action, final String label) {
        Log.i(LOG_TAG, category + " / " + action + " / " + label);
    }

    public void addEvent(final String category, final String action, final int value) {
        Log.i(LOG_TAG, category + " / " + action + " / " + value);
    }
}
