/*
 * Base activity that registers itself with the ad manager and subscribes to the event bus on
 * creation. It passes events to onEvent only while the activity is not finishing, and unsubscribes
 * on destroy. It keeps at most one progress dialog, made by createProgress and cleared by
 * destroyProgress or on cancel, and turns the global progress indicator on when resumed and off
 * when paused. Settings and the database helper come from the application singleton.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torbetia.alexandrov.library.GlobalProgress;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.ad.LibraryAdManager;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.DbHelper;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.events.EventBus;

import rx.Subscriber;

public class BaseActivity extends AppCompatActivity {
    private ProgressDialog m_progress = null;

    /**
     * Events that arrive after finishing has begun are dropped, so subclasses do not act on a
     * closing activity. Completion and errors are ignored.
     */
    protected Subscriber<Event> subscriber = new Subscriber<Event>() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(Event event) {
            if (!isFinishing()) BaseActivity.this.onEvent(event);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LibraryAdManager adManager = LibraryAdManager.getInstance(this);
        adManager.setActivity(this);

        // Paired with the unsubscribe in onDestroy.
        EventBus.observeOn(subscriber);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalProgress.enable(this,true);
    }

    @Override
    protected void onPause() {
        GlobalProgress.enable(this,false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (!subscriber.isUnsubscribed()) subscriber.unsubscribe();
        // Any open dialog is dismissed so it is not left attached to the destroyed window.
        destroyProgress();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A subclass consumes the back press by returning true from onBackPressedPreprocess.
        if (!onBackPressedPreprocess()) super.onBackPressed();
    }

    protected boolean onBackPressedPreprocess() {
        return  false;
    }

    protected void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),0);
        }
    }

    /**
     * An open dialog is returned unchanged, so text, cancelable and show apply only when the
     * dialog is first created. A cancelable dialog clears m_progress when cancelled and then calls
     * onProgressCancelled.
     */
    public synchronized ProgressDialog createProgress(String text, boolean cancelable, boolean show) {
        if (m_progress == null) {
            m_progress = new ProgressDialog(this);
            m_progress.setCancelable(cancelable);
            if (cancelable) {
                m_progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        m_progress = null;
                        onProgressCancelled();
                    }
                });
            }
            m_progress.setMessage(text);
            if (show) m_progress.show();
        }
        return m_progress;
    }

    public void progress(int cnt) {
        try {
            if (m_progress != null) m_progress.setProgress(cnt);
        } catch (Exception ex) {
            // ignore
        }
    }

    protected void onProgressCancelled() {

    }

    /**
     * Errors from dismiss are ignored, and the field is cleared in any case so that createProgress
     * builds a new dialog next time.
     */
    public synchronized void destroyProgress() {
        if (m_progress != null) {
            try {
                m_progress.dismiss();
            } catch (Exception ex) {
                // ignore
            }
            m_progress = null;
        }
    }

    protected boolean isProgress() {
        return m_progress != null;
    }

    protected void onEvent(Event event) {

    }

    protected DbHelper getDbHelper() {
        return LibraryApplication.getInstance().getDbHelper();
    }

    public LibrarySettingsManager getLibrarySettingsManager() {
        return LibraryApplication.getInstance().getSettingsManager();
    }
}
