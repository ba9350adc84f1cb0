/*
 * initialize ignores the app key and only caches, and show always returns false without displaying
 * anything.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Appodeal SDK, which no registry serves: it never has an ad, and each load
 * reports a failure to the callbacks on the main thread.
 */
public class Appodeal {
    public static final int INTERSTITIAL = 3;

    private static InterstitialCallbacks m_callbacks = null;

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        m_callbacks = callbacks;
    }

    public static void initialize(Activity activity, String appKey, int adTypes) {
        cache(activity, adTypes);
    }

    public static void cache(Activity activity, int adTypes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (m_callbacks != null) {
                    m_callbacks.onInterstitialFailedToLoad();
                }
            }
        });
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }
}
