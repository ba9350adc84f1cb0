/*
 * Extends AdManager with one process-wide instance and a periodical mode that can be switched on
 * and off. m_lastAdTime from the base works together with getAdTime as a clock: pause freezes it
 * at m_pauseTime, and resume moves m_lastAdTime forward by the paused span.
 */
package com.torbetia.alexandrov.library.ad;

import android.content.Context;
import android.os.SystemClock;

import com.torbetia.alexandrov.ad.AdManager;

/**
 * The app's ad manager. Periodical ads run while reading: each page turn or return to the reader
 * asks for one, and one is shown when its channel's period has passed. Only time between resume
 * and pause counts toward the period.
 */
public class LibraryAdManager extends AdManager {
    private static LibraryAdManager m_instance = null;

    private boolean m_periodical = false;
    /**
     * When the manager was paused, or -1 while it runs.
     */
    private long m_pauseTime = -1;

    /**
     * The context is not used; one instance is made lazily under the class lock and serves the
     * whole process.
     */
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
        // Long.MIN_VALUE / 2 puts the last ad far in the past, so any period has already passed.
        // Now minus it is about now plus 2^62, still inside long range, where MIN_VALUE itself
        // would overflow.
        m_lastAdTime = showNow ? Long.MIN_VALUE / 2 : getAdTime();
        if (showNow) {
            showPeriodical();
        }
    }

    public void stopPeriodical() {
        m_periodical = false;
    }

    public void showPeriodical() {
        if (m_periodical) {
            showAd();
        }
    }

    public void pause() {
        // Only the first pause counts; a second pause without a resume keeps the earlier time.
        if (m_pauseTime < 0) {
            m_pauseTime = SystemClock.elapsedRealtime();
        }
    }

    public void resume() {
        if (m_pauseTime >= 0) {
            // Example: last ad at 10 000, paused at 40 000, resumed at 100 000; m_lastAdTime
            // becomes 70 000, so the 60 000 ms away do not count toward the period.
            m_lastAdTime += SystemClock.elapsedRealtime() - m_pauseTime;
            m_pauseTime = -1;
        }
    }

    @Override
    protected long getAdTime() {
        // While paused, the clock stands at the pause time, so no period can run out during a
        // pause.
        return m_pauseTime >= 0 ? m_pauseTime : SystemClock.elapsedRealtime();
    }
}
