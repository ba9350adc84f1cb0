/*
 * Adapts the Appodeal SDK to AdChannel: requestAd loads an interstitial and showAd displays it.
 * Appodeal's interstitial callbacks are forwarded to the AdChannel hooks onAdLoaded,
 * onAdFailedToLoad, onAdOpened and onAdClosed. The SDK is set up once, on the first request that
 * has an activity; later requests only ask it to cache another interstitial.
 */
package com.torbetia.alexandrov.library.ad;

import android.app.Activity;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.torbetia.alexandrov.ad.AdChannel;

/**
 * Interstitial ads from Appodeal; m_adId is the app key.
 */
public class AppodealAdChannel extends AdChannel {
    /**
     * Set before initialize, so only the first request with an activity registers callbacks and
     * initializes; without it the callbacks would be set again on every request.
     */
    private boolean m_initialized = false;

    public AppodealAdChannel(String appKey, int priority, int group, int periodMinutes) {
        super(appKey, priority, group, periodMinutes);
    }

    @Override
    protected void requestAd() {
        Activity activity = m_manager.getActivity();
        if (activity == null) {
            // With no activity nothing can be requested, so the attempt goes through the same
            // failure hook an SDK error uses.
            onAdFailedToLoad();
            return;
        }
        if (m_initialized) {
            Appodeal.cache(activity, Appodeal.INTERSTITIAL);
            return;
        }
        m_initialized = true;
        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override
            public void onInterstitialLoaded(boolean isPrecache) {
                onAdLoaded();
            }

            @Override
            public void onInterstitialFailedToLoad() {
                onAdFailedToLoad();
            }

            @Override
            public void onInterstitialShown() {
                onAdOpened();
            }

            @Override
            public void onInterstitialClicked() {
            }

            @Override
            public void onInterstitialClosed() {
                onAdClosed();
            }
        });
        // The first request ends here with initialize; later requests take the cache branch above.
        Appodeal.initialize(activity, m_adId, Appodeal.INTERSTITIAL);
    }

    @Override
    protected boolean showAd() {
        Activity activity = m_manager.getActivity();
        // Short-circuits: show is asked for only with an activity and a loaded interstitial, and
        // its own result is returned.
        return activity != null && Appodeal.isLoaded(Appodeal.INTERSTITIAL) && Appodeal.show(activity, Appodeal.INTERSTITIAL);
    }
}
