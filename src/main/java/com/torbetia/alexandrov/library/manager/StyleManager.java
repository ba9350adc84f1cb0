/*
 * Caches one Typeface per style id and loads fonts from assets by their name in the font_names
 * array. Every style id uses the fira_sans font name; ids 40 and 90 are bold and the rest are
 * normal.
 */
package com.torbetia.alexandrov.library.manager;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.torbetia.alexandrov.library.R;

/**
 * Typefaces from the fonts in assets/fonts. Style ids: 10 dialog text, 40 book title, 41 book
 * text, 90 question, 91 answer.
 */
public class StyleManager {
    private static StyleManager m_instance = null;

    private Context m_context;
    private SparseArray<Typeface> m_typefaces = new SparseArray<>();

    public static synchronized StyleManager getInstance(Context context) {
        if (m_instance == null) {
            // The application context is kept, so the singleton holds no activity.
            m_instance = new StyleManager(context.getApplicationContext());
        }
        return m_instance;
    }

    private StyleManager(Context context) {
        m_context = context;
    }

    public synchronized Typeface getTypeface(int id) {
        Typeface typeface = m_typefaces.get(id);
        // Only the first request for an id creates its typeface; later requests get the cached
        // one.
        if (typeface == null) {
            int style = (id == 40 || id == 90) ? Typeface.BOLD : Typeface.NORMAL;
            typeface = Typeface.create(getFont(m_context.getString(R.string.font_name_fira_sans)), style);
            m_typefaces.put(id, typeface);
        }
        return typeface;
    }

    /**
     * The font listed under the name in font_names, or the first one for an unknown name.
     */
    public Typeface getFont(String fontName) {
        String[] names = m_context.getResources().getStringArray(R.array.font_names);
        String[] files = m_context.getResources().getStringArray(R.array.font_files);
        // font_names and font_files are matched by index, so they must have the same order and
        // length.
        String file = files[0];
        for (int cnt = 0; cnt < names.length; cnt++) {
            if (names[cnt].equals(fontName)) {
                file = files[cnt];
                break;
            }
        }
        try {
            // getFont is not cached: each call loads the asset again.
            return Typeface.createFromAsset(m_context.getAssets(), "fonts/" + file);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return Typeface.DEFAULT;
        }
    }
}
