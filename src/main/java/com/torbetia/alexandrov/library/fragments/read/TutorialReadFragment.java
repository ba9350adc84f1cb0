/*
 * Marks the tutorial as shown when its view is created, then shows the tutorial layout. Every
 * touch is taken, and lifting the finger calls the activity's back handling.
 */
package com.torbetia.alexandrov.library.fragments.read;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

/**
 * Shows the reader's tap zones once; a tap anywhere returns to the book.
 */
public class TutorialReadFragment extends ReadFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flag is set here, so leaving without a tap still counts as shown.
        getLibrarySettingsManager().set(LibrarySettingsManager.SETTINGS_NAME_TUTORIAL_READ_SHOWN, true);
        return inflater.inflate(R.layout.fragment_tutorial_read, container, false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_UP leaves, so the down and the moves of the same tap don't trigger back
        // again; all of them return true.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            m_activity.onBackPressed();
        }
        return true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
