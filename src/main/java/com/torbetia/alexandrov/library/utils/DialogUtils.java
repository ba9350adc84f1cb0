/*
 * Shows an error in a modal dialog with a single OK button.
 */
package com.torbetia.alexandrov.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torbetia.alexandrov.library.R;

public class DialogUtils {
    /**
     * The dialog closes only through its button, which calls the listener when there is one.
     */
    public static void showErrorMessage(Activity activity, String message, DialogInterface.OnClickListener listener) {
        // Must be called on the main thread with a running activity, since show attaches a window
        // to that activity.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, listener)
                .show();
    }
}
