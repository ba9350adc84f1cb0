/*
 * Checks the promo screen. On start it shows an eight-character code made of capital letters and
 * the digits 2 to 9, and the transfer hint text. An unknown code is then sent both through the
 * button and directly through enterCode with a listener. The test expects failure and no change to
 * the promoted flag, the hint, the progress view or the bytes of database.json.
 */
package com.torbetia.alexandrov.library.activities;

import android.widget.EditText;
import android.widget.TextView;

import com.calronix.app.AppTestRule;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PromotionActivityTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Test
    public void showsCodeAndRefusesUnknownCode() throws Exception {
        PromotionActivity activity = Robolectric.buildActivity(PromotionActivity.class).setup().get();
        EditText code = activity.findViewById(R.id.et_promo);
        TextView text = activity.findViewById(R.id.tv_promo);
        assertTrue(code.getText().toString().matches("[A-Z2-9]{8}"));
        assertEquals(activity.getString(R.string.promo_transfer_after), text.getText().toString());
        File database = new File(app.dataDir, "database.json");
        // The database file is read before the attempt, so the byte comparison at the end shows
        // that nothing was written to it.
        byte[] data = Files.readAllBytes(database.toPath());

        code.setText("UNKNOWN1");
        activity.findViewById(R.id.btn_promo).performClick();
        // A one-element array lets the anonymous listener set a flag that the polling lambda can
        // read.
        final boolean[] failed = {false};
        activity.enterCode("UNKNOWN1", new PromotionActivity.IPromoListener() {
            @Override
            public void onEnterCodeSuccess() {
                fail("promoted by an unknown code");
            }

            @Override
            public void onEnterCodeFail() {
                failed[0] = true;
            }
        });
        app.waitFor(() -> failed[0]);
        assertFalse(LibraryApplication.getInstance().getSettingsManager().get("promoted", false));
        assertEquals(activity.getString(R.string.promo_transfer_after), text.getText().toString());
        // The global progress view must no longer be in the layout once the request has failed.
        assertNull(activity.findViewById(R.id.global_progress));
        assertArrayEquals(data, Files.readAllBytes(database.toPath()));
    }
}
