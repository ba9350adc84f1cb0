/*
 * Holds app settings through the library settings manager as a lazily created singleton and brings
 * stored settings up to the current layout. During default setup it migrates settings saved under
 * an older layout and stamps the current layout number. It then lets the library fill its defaults
 * and seeds the book and fanfic database version keys. Migration rewrites the stored font name so
 * it matches an entry of the font_names resource, and resets book orientation to the auto value.
 */
package com.calronix.app.content;

import android.content.Context;

import com.calronix.app.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

public class SettingsManager extends LibrarySettingsManager
{
    public static final String SETTINGS_NAME_SETTINGS_VERSION = "settings_version";

    /**
     * Shared by every getInstance call and created once under the class lock.
     */
    protected static SettingsManager m_instance = null;

    /**
     * Layout number written to settings_version on each default setup. Stored settings with any
     * other nonzero number are migrated first.
     */
    private static final int VERSION = 3;

    public static SettingsManager getInstance(Context context)
    {
        if (m_instance == null)
        {
            synchronized (SettingsManager.class)
            {
                // Checked again inside the lock, so two threads racing past the first check build
                // only one instance.
                if (m_instance == null)
                {
                    m_instance = new SettingsManager(context);
                }
            }
        }
        return m_instance;
    }

    protected SettingsManager(Context context)
    {
        super(context);
    }

    @Override
    protected void setDefaultSettings(Context context)
    {
        // Read before the version is stamped below, so the value saved by an earlier run is the
        // one seen.
        Integer settingsVersion = (Integer) m_settings.get(SETTINGS_NAME_SETTINGS_VERSION);

        // Null or 0 means no settings were saved, so there is nothing to migrate. Any other value
        // unlike VERSION, such as 1 or 2, is migrated.
        if (settingsVersion == null || settingsVersion == 0)
        {
            // no actual settings
        }
        else if (settingsVersion != VERSION)
        {
            // there are actual settings => update them
            migrateSettings(context, settingsVersion);
        }

        set(SETTINGS_NAME_SETTINGS_VERSION, VERSION);

        // Runs after the layout number is stamped and any migration has rewritten its keys.
        super.setDefaultSettings(context);

        Integer booksVersion = get(SETTINGS_NAME_DB_VERSION_BOOKS);
        if (booksVersion == null)
            set(SETTINGS_NAME_DB_VERSION_BOOKS, 0);
        // A shown version that was never stored starts equal to the books version, so books 5
        // gives shown 5. On a fresh install both become 0.
        Integer shownBooksVersion = get(SETTINGS_NAME_DB_VERSION_SHOWN_BOOKS);
        if (shownBooksVersion == null)
            set(SETTINGS_NAME_DB_VERSION_SHOWN_BOOKS, get(SETTINGS_NAME_DB_VERSION_BOOKS, 0));

        Integer fanficsVersion = get(SETTINGS_NAME_DB_VERSION_FANFICS);
        if (fanficsVersion == null)
            set(SETTINGS_NAME_DB_VERSION_FANFICS, 0);
        // Same seeding for fanfics, using the fanfic version ensured just above.
        Integer shownFanficsVersion = get(SETTINGS_NAME_DB_VERSION_SHOWN_FANFICS);
        if (shownFanficsVersion == null)
            set(SETTINGS_NAME_DB_VERSION_SHOWN_FANFICS, get(SETTINGS_NAME_DB_VERSION_FANFICS, 0));
    }

    private void migrateSettings(Context context, int oldVersion)
    {
        // Case 1 has no break, so settings at version 1 also get the case 2 steps: the font name
        // checked against font_names and the orientation reset.
        switch (oldVersion)
        {
            case 1:
                // At layout 1 this key holds a font file name, which is mapped here to its display
                // name.
                String fontFileName = (String) get(SETTINGS_NAME_BOOK_FONT_NAME);
                if (fontFileName != null)
                {
                    // An unmatched file name gives an empty name, which the case 2 check then
                    // handles.
                    String fontName = fontFileToName(context, fontFileName);
                    set(SETTINGS_NAME_BOOK_FONT_NAME, fontName);
                }

            case 2:
                String name = (String) get(SETTINGS_NAME_BOOK_FONT_NAME);
                // Any name not found in font_names is replaced by the first listed font.
                name = checkFontName(context, name);

                set(SETTINGS_NAME_BOOK_FONT_NAME, name);

                set(SETTINGS_NAME_BOOK_ORIENTATION, context.getResources().getInteger(R.integer.orientation_auto));
                break;
        }
    }

    private String fontFileToName(Context context, String fileName)
    {
        String fontName = "";
        // font_names and font_files are read as parallel arrays, so the name at an index belongs
        // to the file at the same index.
        String[] fontNames = context.getResources().getStringArray(R.array.font_names);
        String[] fontFiles = context.getResources().getStringArray(R.array.font_files);
        for (int cnt = 0; cnt < fontFiles.length; ++cnt)
        {
            if (fileName.equals(fontFiles[cnt]))
            {
                fontName = fontNames[cnt];
                break;
            }
        }
        return fontName;
    }

    /**
     * A name listed in font_names is kept. A null name, or one that is not listed, yields the
     * first entry of font_names.
     */
    private String checkFontName(Context context, String name)
    {
        String[] fontNames = context.getResources().getStringArray(R.array.font_names);
        String fontName;

        if (name != null)
        {
            fontName = name;

            boolean valid = false;
            for (int cnt = 0; cnt < fontNames.length; ++cnt)
            {
                if (fontName.equals(fontNames[cnt]))
                {
                    valid = true;
                    break;
                }
            }

            if (valid)
                return fontName;
        }

        // font_names must hold at least one entry, because this fallback reads index 0.
        return fontNames[0];

    }
}
