/*
 * Small static helpers about installed software: checking whether a package can be launched,
 * comparing dotted version strings, and opening a URI in whichever app handles it.
 */
package com.torbetia.alexandrov.library.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

public class SoftUtils
{
    public static boolean isPackageInstalled(Context context, String packageName)
    {
        PackageManager packageManager = context.getPackageManager();
        // Only packages with a launcher activity yield an intent, so an installed app without one
        // reports false.
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);

        if (intent == null) {
            return false;
        } else {
            return true;
        }
    }

    public static int compareAppVersion(String ver0, String ver1)
    {
        int result = 0;
        String[] ver0ints = ver0.split("\\.");
        String[] ver1ints = ver1.split("\\.");
        int count;
        if (ver0ints.length <= ver1ints.length) {
            count = ver0ints.length;
        } else {
            count = ver1ints.length;
        }
        // Parts are compared as numbers pairwise up to the shorter length, then the longer string
        // wins a tie: "1.2" vs "1.10" gives -1 since 2 < 10, and "1.2" vs "1.2.0" also gives -1. A
        // non-numeric part makes parseInt throw NumberFormatException.
        for (int cnt = 0; cnt < count; cnt++) {
            int v0 = Integer.parseInt(ver0ints[cnt]);
            int v1 = Integer.parseInt(ver1ints[cnt]);
            if (v0 < v1) {
                result = -1;
                break;
            } else if (v0 > v1) {
                result = 1;
                break;
            }
        }
        if (result == 0) {
            if (ver0ints.length < ver1ints.length) {
                result = -1;
            } else if (ver0ints.length > ver1ints.length) {
                result = 1;
            }
        }
        return result;
    }

    public static boolean openUri(AppCompatActivity activity, String uriText)
    {
        boolean res;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriText));
        // Returns false instead of throwing when no app can handle the URI.
        try {
            activity.startActivity(browserIntent);
            res =true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }
}
