/*
 * Wraps an AlertDialog in a fragment. The setters keep a title, a message, and each button's text
 * and listener in fields. onCreateDialog copies them into an AlertDialog.Builder when the fragment
 * manager creates the dialog.
 */
package com.tallelor.headsettrackr.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * An alert with a title, a message and two buttons, each calling its listener. Set everything
 * before show.
 */
public class TrackRAlertDialog extends DialogFragment {
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setPositiveButton(final String text, final DialogInterface.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
    }

    public void setNegativeButton(final String text, final DialogInterface.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // getActivity() gives the builder its context, so this runs only while the fragment is
        // attached, and each value is read from its field at that moment.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .create();
    }
}
