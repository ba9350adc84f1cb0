package com.calronix.app.activities;

import android.content.Intent;

import com.calronix.app.AppTestRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppAdminActivityTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Test
    public void startReachesLibrary() throws Exception {
        final AppAdminActivity activity = Robolectric.buildActivity(AppAdminActivity.class).setup().get();
        app.waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
