/*
 * Holds one brightness shared by all instances and writes it to the activity window whenever the
 * control flag or the value changes. apply turns the 1..255 value into the window's 0..1 fraction.
 */
package com.torbetia.alexandrov.library.manager;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * The window's brightness while reading. Under control the window uses the brightness chosen
 * here; without it the system brightness applies again.
 */
public class BrightnessManager {
    private static final int MAX_BRIGHTNESS = 255;
    /**
     * The chosen brightness, 1..255, kept between books; -1 until one is chosen.
     */
    private static int m_brightness = -1;

    private Activity m_activity;
    private boolean m_control = false;

    public BrightnessManager(Activity activity) {
        m_activity = activity;
    }

    public void setControl(boolean control) {
        m_control = control;
        apply();
    }

    public int getBrightness() {
        if (m_brightness < 0) {
            // Before any choice, the system brightness is reported, or 127 when it can't be read.
            return Settings.System.getInt(m_activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, MAX_BRIGHTNESS / 2);
        }
        return m_brightness;
    }

    public void setBrightness(int brightness) {
        // Clamped to 1..255: 300 becomes 255 and 0 becomes 1.
        m_brightness = Math.max(1, Math.min(MAX_BRIGHTNESS, brightness));
        apply();
    }

    private void apply() {
        WindowManager.LayoutParams params = m_activity.getWindow().getAttributes();
        // Example: 128 gives 128/255, about 0.5.
        params.screenBrightness = m_control && m_brightness > 0
                ? m_brightness / (float) MAX_BRIGHTNESS
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        m_activity.getWindow().setAttributes(params);
    }
}
