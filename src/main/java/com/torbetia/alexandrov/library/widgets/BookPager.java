/*
 * Keeps the pager's behaviour but drops every touch gesture when the saved mode is buttons only.
 * Changing pages from code still works.
 */
package com.torbetia.alexandrov.library.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

/**
 * The reader's pages. Swiping turns them unless the page scroll mode is buttons only.
 */
public class BookPager extends ViewPager {
    public BookPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here and in onTouchEvent keeps the pager from starting a drag.
        return isSwipeEnabled() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipeEnabled() && super.onTouchEvent(event);
    }

    private boolean isSwipeEnabled() {
        // Read on each touch event, so a changed setting applies at once. No saved mode means
        // swiping is on.
        Integer mode = LibraryApplication.getInstance().getSettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_PAGE_SCROLL_MODE);
        return mode == null || mode != getResources().getInteger(R.integer.page_scroll_buttons);
    }
}
