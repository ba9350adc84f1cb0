/*
 * Cycles through ads delivered over the event bus and shows the chosen one as a full-screen
 * activity. ReadAds and DownloadAds events replace m_ads, clamp the rotation index into range and
 * call requestAd. requestAd marks the ad at m_index for showing and advances m_index round-robin.
 * showAd then starts the activity for that ad and schedules the next request one second later. The
 * static m_instance lets the ad activity report opening and closing to the most recently
 * constructed channel.
 */
package com.torbetia.alexandrov.library.ad;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.torbetia.alexandrov.ad.AdChannel;
import com.torbetia.alexandrov.library.activities.OfflineAdActivity;
import com.torbetia.alexandrov.library.events.AdEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.events.EventBus;
import com.torbetia.alexandrov.library.model.data.Ad;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;

public class OfflineAdChannel extends AdChannel
{
    private static OfflineAdChannel m_instance = null;

    private ArrayList<Ad> m_ads = null;
    private int m_index = 0;
    /**
     * A value of -1 means no ad is ready. requestAd sets it, and showAd resets it after launching.
     */
    private int m_indexShow = -1;

    public OfflineAdChannel(int priority, int group)
    {
        super("offline", priority, group, 6);
        m_instance = this;
        // Subscribing in the constructor means every later ad event reaches this channel.
        EventBus.observeOn(subscriber);
    }

    protected Subscriber<Event> subscriber = new Subscriber<Event>()
    {
        @Override
        public void onCompleted()
        {

        }

        @Override
        public void onError(Throwable throwable)
        {

        }

        @Override
        public void onNext(Event event)
        {
            switch (event.getTaskType())
            {
                case ReadAds:
                case DownloadAds:
                {
                    m_ads = ((AdEvent)event).getAds();
                    if(m_ads != null)
                    {
                        // Clamps the index into the new list. For example, index 5 with 3 new ads
                        // becomes 2. An empty list makes it -1, requestAd then reports failure,
                        // and the next non-empty list clamps it back to 0.
                        if(m_index < 0)
                        {
                            m_index = 0;
                        }

                        if(m_index >= m_ads.size())
                        {
                            m_index = m_ads.size() - 1;
                        }
                        requestAd();
                    }
                    break;
                }
                default:
                {
                    // do nothing
                    break;
                }
            }
        }
    };

    @Override
    protected void requestAd()
    {
        if(m_ads != null && m_ads.size() > 0)
        {
            // Example: with 3 ads and m_index at 2, ad 2 is marked for showing and m_index wraps
            // to 0.
            m_indexShow = m_index;
            m_index++;
            m_index %= m_ads.size();
            onAdLoaded();
        }
        else
        {
            onAdFailedToLoad();
        }
    }

    @Override
    protected synchronized boolean showAd()
    {
        boolean isShown = false;
        // Returns false if requestAd has not marked an ad since the last show, or if the manager
        // has no activity.
        if(m_indexShow >= 0)
        {
            Activity activity = m_manager.getActivity();
            if(activity != null)
            {
                Log.i(m_adId, "Show AD");
                Intent intent = OfflineAdActivity.getStartIntent(activity, m_ads.get(m_indexShow));
                activity.startActivity(intent);
                // Cleared before the next request is scheduled, so the same ad is not launched
                // twice; the request one second later marks the following ad.
                m_indexShow = -1;
                scheduleRequestAd(TimeUnit.SECONDS.toMillis(1));
                isShown = true;
            }
        }
        return isShown;
    }

    /**
     * Both hooks go through m_instance, so they must only run after a channel has been
     * constructed.
     */
    public static void onAdActivityCreate(OfflineAdActivity activity)
    {
        m_instance.onAdOpened();
    }

    public static void onAdActivityDestroy(OfflineAdActivity activity)
    {
        m_instance.onAdClosed();
    }
}
