/*
 * Feeds touch events to a BrightnessManager. ACTION_DOWN records the start point and the
 * brightness at that moment, and each later ACTION_MOVE sets the brightness from that start value
 * plus the vertical distance. Events must arrive in order, since moves rely on the state saved at
 * the last down.
 */
package com.torbetia.alexandrov.library.driver;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.torbetia.alexandrov.library.manager.BrightnessManager;

/**
 * Turns a vertical swipe into brightness: up is brighter, by coeff steps per pixel.
 */
public class BrightnessDriver {
    private BrightnessManager m_brightnessManager;
    private float m_coeff = 1f;
    private int m_touchSlop;
    private float m_startX;
    private float m_startY;
    private int m_startBrightness;
    private boolean m_swiping = false;

    public BrightnessDriver(Context context, BrightnessManager brightnessManager) {
        m_brightnessManager = brightnessManager;
        m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCoeff(float coeff) {
        m_coeff = coeff;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_startX = event.getX();
                m_startY = event.getY();
                m_startBrightness = m_brightnessManager.getBrightness();
                m_swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - m_startX;
                // Screen y grows downward, so start minus current is positive for an upward move.
                float dy = m_startY - event.getY();
                // The swipe begins only once the vertical move exceeds the touch slop and
                // outweighs the horizontal one; it then lasts until the next down.
                if (!m_swiping && Math.abs(dy) > m_touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    m_swiping = true;
                }
                if (m_swiping) {
                    // The distance counts from the start point, slop included. With coeff 0.5,
                    // moving 100 px up from 120 gives 170, which the manager clamps.
                    m_brightnessManager.setBrightness(m_startBrightness + Math.round(dy * m_coeff));
                }
                break;
        }
    }
}
