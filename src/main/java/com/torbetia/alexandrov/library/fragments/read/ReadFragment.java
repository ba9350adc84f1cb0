/*
 * Base for the reading modes hosted by BookReadActivity. It exposes the current book, the page
 * text and the font settings through getters that all read from the host activity. It defines two
 * enums that map stored integer setting values to reading themes and to day/night lighting. It
 * offers no-op hooks that PageFragment calls on attachment and on button clicks, and it leaves
 * key, touch and back handling to subclasses.
 */
package com.torbetia.alexandrov.library.fragments.read;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.widgets.PageView;

public abstract class ReadFragment extends BaseFragment {
    /**
     * Set in onAttach; every getter reads through it, so they work only once the fragment is
     * attached.
     */
    protected BookReadActivity m_activity = null;

    /**
     * Stored theme ids 0 to 4, split into daytime and night-time variants.
     */
    public enum ReadTheme {
        DayLight(0),
        DaySepia(1),
        DayWallpaper(2),
        NightLight(3),
        NightDark(4);

        private int m_id;

        ReadTheme(int id) {
            m_id = id;
        }

        public int toInt() {
            return m_id;
        }

        /**
         * Linear search over the constants; an unknown id returns null.
         */
        public static ReadTheme fromInt(int themeId) {
            for (ReadTheme theme : ReadTheme.values()) {
                if (theme.m_id == themeId)
                    return theme;
            }

            return null;
        }
    }

    /**
     * Values of the lighting theme setting: 0 for day and 1 for night.
     */
    public enum LightingTheme {
        Day(0),
        Night(1);

        int m_id;

        LightingTheme(int id) {
            m_id = id;
        }

        public int toInt() {
            return m_id;
        }

        /**
         * An unknown id returns null, in the same way as ReadTheme.fromInt.
         */
        public static LightingTheme fromInt(int themeId) {
            for (LightingTheme theme : LightingTheme.values()) {
                if (theme.m_id == themeId)
                    return theme;
            }

            return null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            m_activity = (BookReadActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must extend BookReadActivity");
        }
    }

    // region property
    public String getFontName() {
        // Each getter casts the stored setting to its expected type; a value of another type
        // throws ClassCastException.
        return (String) getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_NAME);
    }

    public float getFontSize() {
        return (Float) getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_SIZE);
    }

    public PageView.TextAlignment getTextAlignment() {
        int alignment = (Integer) getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_BOOK_TEXT_ALIGNMENT);
        // The stored integer is converted through PageView.TextAlignment.fromInt.
        return PageView.TextAlignment.fromInt(alignment);
    }

    public BookInfo getBookInfo() {
        return getBook().getBookInfo();
    }

    protected BookViewParams getBookViewParams() {
        return getBook().getBookViewParams();
    }

    protected Book getBook() {
        return m_activity.m_book;
    }

    public int getPagesCount() {
        return getBook().getPagesCount();
    }

    public CharSequence getPageText(int pageNumber) {
        return getBook().getPageText(pageNumber);
    }

    /**
     * Converts the book's start offset to a page position in which 0 is the cover, so the page at
     * index 4 gives position 5.
     */
    protected int getCurrentPosition() {
        final Book book = getBook();
        return book.getPageNumber(book.getStartOffset()) + 1;
    }

    protected boolean isToolbarVisible() {
        return m_activity.m_toolbarVisible;
    }

    protected LibrarySettingsManager getLibrarySettingsManager() {
        return m_activity.getLibrarySettingsManager();
    }

    /**
     * Called by each PageFragment from its onAttach.
     */
    void onPageAttached(PageFragment fragment) {
        // do nothing by default
    }

    /**
     * The button hooks are invoked from PageFragment's three buttons; subclasses override the ones
     * they use.
     */
    public void onLeftButtonClick(View view) {
        // do nothing by default
    }

    public void onMiddleButtonClick(View view) {
        // do nothing by default
    }

    public void onRightButtonClick(View view) {
        // do nothing by default
    }
    // endregion

    abstract public boolean dispatchKeyEvent(KeyEvent event);
    abstract public boolean dispatchTouchEvent(MotionEvent event);
    abstract public boolean onBackPressed();
}
