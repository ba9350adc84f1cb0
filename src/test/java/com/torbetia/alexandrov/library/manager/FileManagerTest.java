/*
 * Checks where FileManager.downloadFile puts a file and what it returns. By default the file lands
 * in the app's internal files folder; once the external-memory setting is true, getFile and
 * downloads resolve to getExternalFilesDir(null). A null result means success; a non-null one
 * comes back when the cancel check answers true or the source is missing.
 */
package com.torbetia.alexandrov.library.manager;

import android.content.Context;

import com.calronix.app.AppTestRule;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Test
    public void downloadsWhereTheMemorySettingSaysAndHonoursCancel() {
        Context context = LibraryApplication.getInstance();
        FileManager fileManager = FileManager.getInstance();
        // The source is a file URI under the rule's data folder, so the download reads a local
        // test file.
        String url = new File(app.dataDir, "storage/books/books1.txt").toURI().toString();

        assertNull(fileManager.downloadFile(url, "a.txt", () -> false));
        assertTrue(new File(context.getFilesDir(), "a.txt").exists());

        // The setting is switched after a.txt was saved, so getFile must read the setting at each
        // call rather than fix the folder once.
        LibraryApplication.getInstance().getSettingsManager().set(LibrarySettingsManager.SETTINGS_NAME_USE_EXTERNAL_MEMORY, true);
        assertNull(fileManager.downloadFile(url, "b.txt", () -> false));
        assertEquals(new File(context.getExternalFilesDir(null), "b.txt"), fileManager.getFile("b.txt"));
        assertTrue(fileManager.getFile("b.txt").exists());

        // Both failure cases, cancelling and a missing source, must leave no partial file behind
        // under the given name.
        assertNotNull(fileManager.downloadFile(url, "c.txt", () -> true));
        assertFalse(fileManager.getFile("c.txt").exists());
        assertNotNull(fileManager.downloadFile(url + ".missing", "d.txt", () -> false));
        assertFalse(fileManager.getFile("d.txt").exists());
    }
}
