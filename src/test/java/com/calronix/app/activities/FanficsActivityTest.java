/*
 * Checks the fanfic list and its new marks. open waits until page 0 lists exactly the FANFICS
 * titles, so the counts checked afterwards are settled. Leaving the screen must turn off the
 * new_fanfics setting, and a reopened screen must show no new marks.
 */
package com.calronix.app.activities;

import com.calronix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h2048dp")
public class FanficsActivityTest extends ListScreenTestBase {
    /**
     * The titles in the order page 0 is expected to list them.
     */
    private static final List<String> FANFICS = Arrays.asList("Road Side Story", "The Keeper");

    private ActivityController<FanficsActivity> open() throws Exception {
        final ActivityController<FanficsActivity> fanfics = start(FanficsActivity.class);
        until(() -> texts(page(fanfics.get(), 0), R.id.tv_title).equals(FANFICS));
        return fanfics;
    }

    @Test
    public void showsFanficsWithNewMarksClearedAfterLeaving() throws Exception {
        ActivityController<FanficsActivity> fanfics = open();
        assertEquals(2, shown(page(fanfics.get(), 0), R.id.iv_new).size());
        assertEquals(Arrays.asList("Another Guest", "Guest Writer"), texts(page(fanfics.get(), 2), R.id.tv_name));
        // The two checks use opposite defaults, so a missing key fails both of them.
        assertTrue(settings().get("new_fanfics", false));

        close(fanfics);
        assertFalse(settings().get("new_fanfics", true));
        assertEquals(0, shown(page(open().get(), 0), R.id.iv_new).size());
    }
}
