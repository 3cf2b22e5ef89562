/*
 * Runs as an AsyncTask whose background step always yields false, so on completion it counts one
 * more use through Preferences.UserInfo.incrementUses instead of sending the user to
 * LaunchActivity.
 */
package com.tallelor.headsettrackr.util;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.tallelor.bluetoothtracker.db.Preferences;
import com.tallelor.headsettrackr.activity.LaunchActivity;

public class CheckUserAndItemsTask extends AsyncTask<Void, Void, Boolean> {

	private final Activity activity;

	public CheckUserAndItemsTask(final Activity activity) {
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return false;
	}

	@Override
	protected void onPostExecute(Boolean redirect) {
		// A cancelled task skips both branches, so it neither counts a use nor redirects.
		if (!isCancelled()) {
			if (redirect) {
				Intent intent = new Intent(activity, LaunchActivity.class);
				activity.startActivity(intent);
				activity.finish();
			} else {
				Preferences.UserInfo.incrementUses(activity);
			}
		}
	}

}
