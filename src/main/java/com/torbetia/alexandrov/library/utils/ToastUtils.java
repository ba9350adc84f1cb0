/*
 * Shows a toast from a string resource or a plain string; the duration is Toast.LENGTH_SHORT or
 * Toast.LENGTH_LONG.
 */
package com.torbetia.alexandrov.library.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
