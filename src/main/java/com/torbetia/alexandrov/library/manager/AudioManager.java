/*
 * Saves the music stream volume before setting it to zero and writes it back on release; -1 in
 * m_volume means nothing is saved.
 */
package com.torbetia.alexandrov.library.manager;

import android.content.Context;

/**
 * Mutes the music stream and restores it, for example while an ad is open.
 */
public class AudioManager {
    private android.media.AudioManager m_audioManager;
    private int m_volume = -1;

    public AudioManager(Context context) {
        m_audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void silence(boolean silence) {
        if (silence) {
            // A second mute leaves the saved volume alone, so it is not overwritten with zero.
            if (m_volume < 0) {
                m_volume = m_audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
                m_audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 0, 0);
            }
        } else if (m_volume >= 0) {
            m_audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, m_volume, 0);
            m_volume = -1;
        }
    }
}
