/*
 * Keeps at most one centered ProgressBar in the content view of the enabled activity. The active
 * flag and the activity are static, so the state survives moving between screens. A new screen
 * that enables shows the indicator at once if work is still active. Disabling removes the bar from
 * that activity and forgets it.
 */
package com.torbetia.alexandrov.library;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

/**
 * A progress indicator over the activity in the foreground, shown while work is active.
 * Activities enable it while resumed; activate turns the work on and off.
 */
public class GlobalProgress {
    /**
     * The static flag is shared by every activity, so work started on one screen keeps showing on
     * the next.
     */
    private static boolean m_active = false;
    private static WeakReference<Activity> m_activity = new WeakReference<>(null);

    public static void activate(Activity activity, boolean active) {
        m_active = active;
        update();
    }

    public static void enable(Activity activity, boolean enable) {
        if (enable) {
            m_activity = new WeakReference<>(activity);
        } else {
            // The bar is removed from the activity being disabled, even when another one has
            // enabled since.
            show(activity, false);
            // The reference is cleared only if it still points here, so an activity that enabled
            // later keeps the indicator.
            if (m_activity.get() == activity) {
                m_activity = new WeakReference<>(null);
            }
        }
        update();
    }

    private static void update() {
        Activity activity = m_activity.get();
        if (activity != null) {
            show(activity, m_active);
        }
    }

    private static void show(Activity activity, boolean show) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The bar is looked up by its id, so repeated calls add at most one bar and remove only
        // that bar.
        View progress = content.findViewById(R.id.global_progress);
        if (show && progress == null) {
            ProgressBar progressBar = new ProgressBar(activity);
            progressBar.setId(R.id.global_progress);
            content.addView(progressBar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else if (!show && progress != null) {
            content.removeView(progress);
        }
    }
}
