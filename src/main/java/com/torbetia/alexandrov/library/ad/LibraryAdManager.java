package com.torbetia.alexandrov.library.ad;

import android.content.Context;
import android.os.SystemClock;

import com.torbetia.alexandrov.ad.AdManager;

/**
 * The app's ad manager. Periodical ads run while reading: each page turn or return to the reader
 * asks for one, and one is shown when its channel's period has passed.
 */
public class LibraryAdManager extends AdManager {
    private static LibraryAdManager m_instance = null;

    private boolean m_periodical = false;
    private boolean m_paused = false;

    public static synchronized LibraryAdManager getInstance(Context context) {
        if (m_instance == null) {
            m_instance = new LibraryAdManager();
        }
        return m_instance;
    }

    /**
     * Without showNow the first ad waits a full period.
     */
    public void startPeriodical(boolean showNow) {
        m_periodical = true;
        m_lastAdTime = showNow ? Long.MIN_VALUE / 2 : SystemClock.elapsedRealtime();
        if (showNow) {
            showPeriodical();
        }
    }

    public void stopPeriodical() {
        m_periodical = false;
    }

    public void showPeriodical() {
        if (m_periodical && !m_paused) {
            showAd();
        }
    }

    public void pause() {
        m_paused = true;
    }

    public void resume() {
        m_paused = false;
    }
}
