/*
 * Builds a list of rows, one per reader setting, each tied to a settings key, an array of allowed
 * values and a parallel array of display names. addChoice shows the name of the stored value and,
 * on a tap, stores the next value in the array, wrapping round to the first. addSwitch is a
 * two-value choice over false and true, and integers reads integer resources into a value array.
 * Rows appear in the order of the calls in onCreateView.
 */
package com.torbetia.alexandrov.library.fragments.read;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

import java.util.Arrays;

/**
 * The settings a reader chooses: each row shows a setting's value, and a tap moves it to the next
 * choice. Back returns to the book, which is laid out again when the text settings changed.
 */
public class SettingsReadFragment extends ReadFragment {
    /**
     * Stored as Float, so the font size setting must hold Float values for the current one to be
     * matched.
     */
    private static final Float[] FONT_SIZES = {12f, 14f, 16f, 18f, 20f, 24f, 28f};

    private LinearLayout m_llSettings;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_read, container, false);
        m_llSettings = (LinearLayout) rootView.findViewById(R.id.ll_settings);
        rootView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon takes the same path as the back button.
                m_activity.onBackPressed();
            }
        });

        Resources res = getResources();
        String[] fonts = res.getStringArray(R.array.font_names);
        addChoice(R.string.settings_font, LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_NAME, fonts, fonts);
        String[] sizeNames = new String[FONT_SIZES.length];
        for (int cnt = 0; cnt < FONT_SIZES.length; cnt++) {
            // Names drop the fraction: 12f shows as 12.
            sizeNames[cnt] = String.valueOf(FONT_SIZES[cnt].intValue());
        }
        addChoice(R.string.settings_font_size, LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_SIZE, FONT_SIZES, sizeNames);
        addChoice(R.string.settings_alignment, LibrarySettingsManager.SETTINGS_NAME_BOOK_TEXT_ALIGNMENT,
                integers(R.integer.alignment_left, R.integer.alignment_center, R.integer.alignment_right, R.integer.alignment_justify),
                res.getStringArray(R.array.names_alignment));
        addChoice(R.string.settings_theme_day, LibrarySettingsManager.SETTINGS_NAME_THEME_DAY,
                new Integer[]{ReadTheme.DayLight.toInt(), ReadTheme.DaySepia.toInt(), ReadTheme.DayWallpaper.toInt()},
                res.getStringArray(R.array.names_theme_day));
        addChoice(R.string.settings_theme_night, LibrarySettingsManager.SETTINGS_NAME_THEME_NIGHT,
                new Integer[]{ReadTheme.NightLight.toInt(), ReadTheme.NightDark.toInt()},
                res.getStringArray(R.array.names_theme_night));
        addChoice(R.string.settings_page_scroll, LibrarySettingsManager.SETTINGS_NAME_PAGE_SCROLL_MODE,
                integers(R.integer.page_scroll_both, R.integer.page_scroll_swipe, R.integer.page_scroll_buttons),
                res.getStringArray(R.array.names_page_scroll));
        addChoice(R.string.settings_orientation, LibrarySettingsManager.SETTINGS_NAME_BOOK_ORIENTATION,
                integers(R.integer.orientation_auto, R.integer.orientation_portrait, R.integer.orientation_landscape),
                res.getStringArray(R.array.names_orientation));
        int text = res.getInteger(R.integer.battery_show_text);
        int image = res.getInteger(R.integer.battery_show_image);
        addChoice(R.string.settings_battery, LibrarySettingsManager.SETTINGS_NAME_BATTERY_SHOW_TYPE,
                new Integer[]{res.getInteger(R.integer.battery_hide), text, image, text | image},
                res.getStringArray(R.array.names_battery));
        addSwitch(R.string.settings_swipe_brightness, LibrarySettingsManager.SETTINGS_NAME_SWIPE_BRIGHTNESS);
        addSwitch(R.string.settings_volume_buttons, LibrarySettingsManager.SETTINGS_NAME_USE_VOLUME_BUTTONS);
        addSwitch(R.string.settings_keep_screen_on, LibrarySettingsManager.SETTINGS_NAME_KEEP_SCREEN_ON);
        addSwitch(R.string.settings_start_bookshelf, LibrarySettingsManager.SETTINGS_NAME_START_BOOKSHELF);
        addSwitch(R.string.settings_open_last_book, LibrarySettingsManager.SETTINGS_NAME_OPEN_LAST_BOOK);
        addSwitch(R.string.settings_external_memory, LibrarySettingsManager.SETTINGS_NAME_USE_EXTERNAL_MEMORY);
        addSwitch(R.string.settings_hide_read_books, LibrarySettingsManager.SETTINGS_NAME_HIDE_READ_BOOKS);
        return rootView;
    }

    private Integer[] integers(int... resIds) {
        Integer[] values = new Integer[resIds.length];
        for (int cnt = 0; cnt < resIds.length; cnt++) {
            values[cnt] = getResources().getInteger(resIds[cnt]);
        }
        return values;
    }

    private void addSwitch(int nameResId, String key) {
        // names_switch must list the off name before the on name, matching false then true.
        addChoice(nameResId, key, new Boolean[]{false, true}, getResources().getStringArray(R.array.names_switch));
    }

    /**
     * A row for the setting: its name and the name of its value. A tap stores the next value.
     */
    private void addChoice(int nameResId, final String key, final Object[] values, final String[] names) {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.item_setting, m_llSettings, false);
        ((TextView) row.findViewById(R.id.tv_name)).setText(nameResId);
        final TextView tvValue = (TextView) row.findViewById(R.id.tv_value);
        final LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        // Matching uses equals on boxed values, so the stored value must have the same type as the
        // array's values; an unmatched value shows a blank name.
        int index = Arrays.asList(values).indexOf(settingsManager.get(key));
        tvValue.setText(index >= 0 ? names[index] : "");
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unmatched current value gives -1, so a tap picks the first value. Example
                // with font sizes: 28 is at index 6, and (6+1) % 7 is 0, so 12 is stored.
                int next = (Arrays.asList(values).indexOf(settingsManager.get(key)) + 1) % values.length;
                settingsManager.set(key, values[next]);
                // names must be at least as long as values and in the same order, or the wrong
                // name or an exception follows.
                tvValue.setText(names[next]);
            }
        });
        m_llSettings.addView(row);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
