/*
 * Hides the soft keyboard by asking the system input method service to close input tied to the
 * given view's window token.
 */
package com.tallelor.headsettrackr.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {
	
	public static void hideKeyboard(final Context context, final View view) {
		final InputMethodManager inputmanager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputmanager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		
	}

}
