/*
 * Tests failure paths of the app database helpers. The first test plants a conflicting application
 * table so AppDbHelper cannot build its schema, then removes the table and expects the schema to
 * be made on the next open. The second makes AdDbHelper.setAll fail partway with an SQL trigger
 * and expects the earlier rows to survive.
 */
package com.torbetia.alexandrov.library.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calronix.app.AppTestRule;
import com.calronix.app.db.AppDbHelper;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.model.data.Ad;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Test
    public void failedSchemaIsRolledBackAndMadeOnTheNextOpen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Deletes any database already there, so the hand-made file with its single table is all
        // that exists.
        context.deleteDatabase("calronix_books.db");
        SQLiteDatabase db = context.openOrCreateDatabase("calronix_books.db", 0, null);
        db.execSQL("CREATE TABLE application (id INTEGER)");
        db.close();
        try {
            // With the conflicting application table in place, opening must throw.
            new AppDbHelper(context).getWritableDatabase();
            fail("the schema could not be made");
        } catch (RuntimeException expected) {
        }

        db = context.openOrCreateDatabase("calronix_books.db", 0, null);
        db.execSQL("DROP TABLE application");
        db.close();
        // Once the stray table is dropped, a new helper succeeds and the ad table exists.
        assertTrue(new AppDbHelper(context).getDao(Ad.class).isTableExists());
    }

    @Test
    public void failedReplaceKeepsTheOldRows() throws Exception {
        AdDbHelper ads = new AdDbHelper();
        ads.setAll(ads("old.png"));
        // The trigger aborts any insert whose image is bad.png, so the next setAll fails on its
        // second row, after new.png has been inserted.
        LibraryApplication.getInstance().getDbHelper().getWritableDatabase()
                .execSQL("CREATE TRIGGER fail BEFORE INSERT ON ad WHEN NEW.image = 'bad.png' BEGIN SELECT RAISE(ABORT, 'full'); END");

        ads.setAll(ads("new.png", "bad.png"));

        // Only old.png remains: neither new.png nor the removal of old.png survived the failed
        // replace.
        assertEquals(1, ads.getAll().size());
        assertEquals("old.png", ads.getAll().get(0).image);
    }

    private static ArrayList<Ad> ads(String... images) {
        ArrayList<Ad> ads = new ArrayList<>();
        for (String image : images) {
            Ad ad = new Ad();
            ad.image = image;
            ads.add(ad);
        }
        return ads;
    }
}
