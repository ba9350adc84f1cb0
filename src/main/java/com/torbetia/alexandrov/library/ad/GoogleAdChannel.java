/*
 * Adapts an AdMob InterstitialAd to AdChannel. The ad object is made on the first request that has
 * an activity and is bound to m_adId. Its listener forwards load, failure, open and close events
 * to the AdChannel hooks. Each request starts a fresh load on that same object. Closing an ad both
 * reports the close and loads the next one.
 */
package com.torbetia.alexandrov.library.ad;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.torbetia.alexandrov.ad.AdChannel;

/**
 * Interstitial ads from AdMob; m_adId is the ad unit id.
 */
public class GoogleAdChannel extends AdChannel {
    /**
     * Created once and kept, so it stays tied to the activity that was current at the first
     * request.
     */
    private InterstitialAd m_interstitialAd = null;

    public GoogleAdChannel(String adUnitId, int priority, int group, int periodMinutes) {
        super(adUnitId, priority, group, periodMinutes);
    }

    @Override
    protected void requestAd() {
        Activity activity = m_manager.getActivity();
        if (activity == null) {
            // With no activity nothing can be built or loaded, so the attempt goes through the
            // same failure hook an AdMob error uses.
            onAdFailedToLoad();
            return;
        }
        if (m_interstitialAd == null) {
            m_interstitialAd = new InterstitialAd(activity);
            m_interstitialAd.setAdUnitId(m_adId);
            m_interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Qualified with GoogleAdChannel.this because the listener's methods share
                    // these names; an unqualified call would recurse into the listener itself.
                    GoogleAdChannel.this.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    GoogleAdChannel.this.onAdFailedToLoad();
                }

                @Override
                public void onAdOpened() {
                    GoogleAdChannel.this.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    GoogleAdChannel.this.onAdClosed();
                    // Preloads the next interstitial as soon as one is closed.
                    requestAd();
                }
            });
        }
        m_interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected boolean showAd() {
        // False while no ad object exists or its load has not finished, so an early call shows
        // nothing.
        if (m_interstitialAd != null && m_interstitialAd.isLoaded()) {
            m_interstitialAd.show();
            return true;
        }
        return false;
    }
}
