/*
 * Chooses which channel shows an ad and when, and tells listeners when an ad opens and closes.
 * Channels are kept in priority order; showAd walks them, skipping those outside the group mask
 * and those whose period has not passed. The open state and the time of the last close are shared
 * by every channel. A channel reports back through onAdOpened and onAdClosed, which block further
 * ads until the close and restart the period clock.
 */
package com.torbetia.alexandrov.ad;

import android.app.Activity;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shows ads from its channels: the first channel by priority whose group is in the mask, whose
 * period has passed since the last ad and that has an ad loaded. The others are the fallback.
 */
public class AdManager {
    public interface IAdListener {
        void onAdOpened();

        void onAdClosed();
    }

    private ArrayList<AdChannel> m_channels = new ArrayList<>();
    private ArrayList<IAdListener> m_listeners = new ArrayList<>();
    /**
     * The activity is held weakly, so the manager does not keep a finished screen alive.
     */
    private WeakReference<Activity> m_activity = new WeakReference<>(null);
    /**
     * -1 has every bit set, so by default every channel group counts.
     */
    private int m_adGroupMask = -1;
    private boolean m_adOpened = false;
    /**
     * The clock starts when the manager is created, so even the first ad waits out a channel's
     * full period.
     */
    protected long m_lastAdTime = SystemClock.elapsedRealtime();

    /**
     * The channel is kept in priority order and starts loading an ad.
     */
    public void addChannel(AdChannel channel) {
        channel.setManager(this);
        m_channels.add(channel);
        // Collections.sort is stable, so channels with equal priority keep the order they were
        // added in.
        Collections.sort(m_channels, new Comparator<AdChannel>() {
            @Override
            public int compare(AdChannel c0, AdChannel c1) {
                return Integer.compare(c0.getPriority(), c1.getPriority());
            }
        });
        channel.requestAd();
    }

    public Activity getActivity() {
        return m_activity.get();
    }

    public void setActivity(Activity activity) {
        m_activity = new WeakReference<>(activity);
    }

    public void registerAdListener(IAdListener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void unregisterAdListener(IAdListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * A channel counts when its group shares a bit with the mask; -1 takes all.
     */
    public void setAdGroupMask(int mask) {
        m_adGroupMask = mask;
    }

    public boolean isAdOpened() {
        return m_adOpened;
    }

    /**
     * Shows an ad when one is due. Channels that are due but have none loaded are asked to load
     * one. Returns true when an ad is shown.
     */
    public boolean showAd() {
        // No second ad starts while one is open.
        if (m_adOpened) {
            return false;
        }
        long elapsed = getAdTime() - m_lastAdTime;
        for (AdChannel channel : m_channels) {
            // Example: group 2 with mask 1 gives 0, so the channel is skipped, while mask 3 lets
            // it count. A 5-minute channel is also skipped when only 3 minutes have passed.
            if ((channel.getGroup() & m_adGroupMask) == 0 || elapsed < channel.getPeriodMs()) {
                continue;
            }
            if (channel.isLoaded()) {
                // A channel whose show fails lets the loop fall through to the next channel.
                if (channel.showAd()) {
                    return true;
                }
            } else {
                // A due channel without an ad starts loading for a later call, and the loop goes
                // on to lower priorities.
                channel.requestAd();
            }
        }
        return false;
    }

    /**
     * The clock that channel periods are counted on.
     */
    protected long getAdTime() {
        return SystemClock.elapsedRealtime();
    }

    void onAdOpened(AdChannel channel) {
        m_adOpened = true;
        // The loop runs over a copy, so a listener may unregister itself during the callback.
        for (IAdListener listener : new ArrayList<>(m_listeners)) {
            listener.onAdOpened();
        }
    }

    void onAdClosed(AdChannel channel) {
        m_adOpened = false;
        // The period counts from when the ad closes, not from when it opened.
        m_lastAdTime = getAdTime();
        for (IAdListener listener : new ArrayList<>(m_listeners)) {
            listener.onAdClosed();
        }
    }
}
