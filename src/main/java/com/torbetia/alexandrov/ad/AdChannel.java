/*
 * Holds one ad source's schedule and its loaded state, and relays show events to the AdManager it
 * was added to. Subclasses load through requestAd and report the result through onAdLoaded or
 * onAdFailedToLoad. They report a shown ad through onAdOpened and onAdClosed; only the manager is
 * told of those two. The manager reads priority, group, period and loaded to choose which channel
 * shows.
 */
package com.torbetia.alexandrov.ad;

import android.os.Handler;
import android.os.Looper;

/**
 * One source of ads. The manager asks a channel to load an ad and to show the loaded one; the
 * channel reports back through the on* methods.
 */
public abstract class AdChannel {
    protected String m_adId;
    protected AdManager m_manager = null;
    private int m_priority;
    private int m_group;
    /**
     * Minutes that must pass after the last ad before this channel shows one.
     */
    private int m_periodMinutes;
    private boolean m_loaded = false;
    /**
     * Bound to the main looper, so a delayed request runs on the UI thread whichever thread
     * schedules it.
     */
    private Handler m_handler = new Handler(Looper.getMainLooper());

    /**
     * A lower priority is asked first. The group is a bit set matched against the manager's mask.
     */
    protected AdChannel(String adId, int priority, int group, int periodMinutes) {
        m_adId = adId;
        m_priority = priority;
        m_group = group;
        m_periodMinutes = periodMinutes;
    }

    public int getPriority() {
        return m_priority;
    }

    public int getGroup() {
        return m_group;
    }

    public long getPeriodMs() {
        // A long multiplier keeps large minute counts from overflowing int. Example: 5 minutes
        // gives 300000 ms.
        return m_periodMinutes * 60000L;
    }

    public boolean isLoaded() {
        return m_loaded;
    }

    void setManager(AdManager manager) {
        m_manager = manager;
    }

    /**
     * Starts loading an ad; the channel answers with onAdLoaded or onAdFailedToLoad.
     */
    protected abstract void requestAd();

    /**
     * Shows the loaded ad. Returns false when there is none to show.
     */
    protected abstract boolean showAd();

    protected void scheduleRequestAd(long delayMs) {
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        }, delayMs);
    }

    protected void onAdLoaded() {
        m_loaded = true;
    }

    protected void onAdFailedToLoad() {
        m_loaded = false;
    }

    protected void onAdOpened() {
        // Opening uses up the ad, so the manager's next due showAd asks this channel to load
        // another.
        m_loaded = false;
        // The manager stays null until addChannel sets it. Before that, these callbacks only
        // change the loaded flag.
        if (m_manager != null) {
            m_manager.onAdOpened(this);
        }
    }

    protected void onAdClosed() {
        if (m_manager != null) {
            m_manager.onAdClosed(this);
        }
    }
}
