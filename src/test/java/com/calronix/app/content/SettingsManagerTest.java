/*
 * Checks the settings migration: version 1 values written straight into the default preferences
 * are rewritten when SettingsManager first loads them.
 */
package com.calronix.app.content;

import android.content.Context;
import android.preference.PreferenceManager;

import com.calronix.app.AppTestRule;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Test
    public void version1SettingsNameTheFontAndResetTheOrientation() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("settings_version", 1)
                .putString("book_font_name", "DejaVuSerif.ttf")
                .putInt("book_orientation", 1)
                .commit();

        SettingsManager settings = SettingsManager.getInstance(context);

        // Loading moves the version to 3, replaces the font file name with its display name and
        // resets the orientation to 0.
        assertEquals(3, (int) settings.get("settings_version"));
        assertEquals("DejaVu Serif", settings.get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_NAME));
        assertEquals(0, (int) settings.get(LibrarySettingsManager.SETTINGS_NAME_BOOK_ORIENTATION));
    }
}
