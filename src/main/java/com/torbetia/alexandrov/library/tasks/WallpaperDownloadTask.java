/*
 * Takes one address and downloads it in the background into a file with a random name. Then, on
 * the main thread, it switches the recorded wallpaper file and address to the new ones and deletes
 * the old file. The listener always hears the address, whether or not the download worked.
 */
package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.manager.FileManager;

import java.util.UUID;

/**
 * Downloads the wallpaper into a file and records the file and its URL, which replace the
 * previous wallpaper. A failed download keeps the previous one.
 */
public class WallpaperDownloadTask extends AsyncTask<String, Void, String> {
    public interface IWallpaperDownloadListener {
        void onWallpaperReady(String wallpaperUrl);
    }

    private IWallpaperDownloadListener m_listener;
    private String m_fileName = null;

    public WallpaperDownloadTask(IWallpaperDownloadListener listener) {
        m_listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        String url = urls[0];
        if (url != null && !url.isEmpty()) {
            // A random name never collides with the current wallpaper file, which stays usable
            // until the settings point elsewhere.
            String fileName = "wallpaper_" + UUID.randomUUID().toString();
            // A null result from downloadFile is taken as success; only then is the new file name
            // kept for onPostExecute.
            if (FileManager.getInstance().downloadFile(url, fileName, null) == null) {
                m_fileName = fileName;
            }
        }
        return url;
    }

    @Override
    protected void onPostExecute(String url) {
        // Settings change only after a successful download; a null or empty address also leaves
        // them as they were.
        if (m_fileName != null) {
            LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
            String oldFile = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_WALLPAPER_FILE);
            if (oldFile != null) {
                FileManager.getInstance().deleteFile(oldFile);
            }
            settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_WALLPAPER_FILE, m_fileName);
            settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_WALLPAPER_URL, url);
        }
        m_listener.onWallpaperReady(url);
    }
}
