/*
 * Each screen gets up to ten seconds to start the next one. The waitFor condition also turns true
 * once that time has passed, so a screen that never moves on is still shown and ends the chain
 * instead of failing on the rule's 20-second timeout. The screen index counts from 0 and begins
 * each picture's name.
 */
package com.calronix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calronix.app.activities.AppAdminActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app from its launcher as Robolectric hosts it, follows
 * each screen it starts, prints the screen's visible texts and saves a picture of it under
 * target/screens. The test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(AppAdminActivity.class).setup().get();
        for (int screen = 0; activity != null; screen++) {
            final Activity current = activity;
            final long end = System.currentTimeMillis() + 10000;
            app.waitFor(() -> shadowOf(current).peekNextStartedActivity() != null || System.currentTimeMillis() > end);
            show(activity, screen);
            // getNextStartedActivity consumes the intent. A null intent ends the loop; otherwise
            // its class is built and set up as the next screen.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + screen + ": " + activity.getClass().getSimpleName());
        printTexts(root);
        // The decor view draws into a bitmap of its own laid-out size. PNG is lossless, so the
        // quality argument 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file);
    }

    private void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden container
        // skips its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their texts print as well. Empty texts are
        // skipped, and children are visited depth-first in order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int cnt = 0; cnt < ((ViewGroup) view).getChildCount(); cnt++) {
                printTexts(((ViewGroup) view).getChildAt(cnt));
            }
        }
    }
}
