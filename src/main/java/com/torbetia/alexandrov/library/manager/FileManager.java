/*
 * Resolves file names against one app folder, chosen from the setting on every call, and opens,
 * deletes and downloads files there. downloadFile streams the response into the file in 8 KB
 * chunks, checks the listener before each write and removes the file on any error. The folder can
 * change between calls when the setting does, so a name resolved earlier may point elsewhere
 * later.
 */
package com.torbetia.alexandrov.library.manager;

import android.content.Context;
import android.os.Environment;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * The app's files. They live in internal memory, or in external memory when the
 * use_external_memory setting is on.
 */
public class FileManager {
    public interface IFileDownloadListener {
        boolean isFileDownloadCancelled();
    }

    /**
     * Folder on external storage where apps of the library leave their data for each other.
     */
    private static final String SHARED_DIR = "LibraryAppData";
    private static final int TIMEOUT_MS = 15000;

    private static FileManager m_instance = null;

    public static synchronized FileManager getInstance() {
        if (m_instance == null) {
            m_instance = new FileManager();
        }
        return m_instance;
    }

    public File getDir() {
        Context context = LibraryApplication.getInstance();
        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        File dir = null;
        if (settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_USE_EXTERNAL_MEMORY, false)) {
            // getExternalFilesDir returns null when external storage is unavailable, and the
            // internal folder is used then.
            dir = context.getExternalFilesDir(null);
        }
        return dir != null ? dir : context.getFilesDir();
    }

    public File getFile(String name) {
        return new File(getDir(), name);
    }

    /**
     * The data folder of a package in the shared folder.
     */
    public File getSharedFile(String packageName) {
        // The path is built from the external storage root; no folder is created here.
        return new File(new File(Environment.getExternalStorageDirectory(), SHARED_DIR), packageName);
    }

    /**
     * A book not downloaded has no file name: that is a missing file too.
     */
    public FileInputStream openFileInputStream(String name) throws IOException {
        if (name == null) {
            throw new FileNotFoundException("no file name");
        }
        return new FileInputStream(getFile(name));
    }

    public FileOutputStream openFileOutputStream(String name) throws IOException {
        return new FileOutputStream(getFile(name));
    }

    public boolean deleteFile(String name) {
        try {
            // Any exception from delete counts as not deleted.
            return getFile(name).delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Downloads the URL into the named file. Returns null on success, otherwise the error; a
     * failed or cancelled download leaves no file.
     */
    public String downloadFile(String url, String fileName, IFileDownloadListener listener) {
        File file = getFile(fileName);
        String error = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Reading the response code performs the request. A non-200 status returns before the
            // output file is opened, so there is nothing to delete.
            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "HTTP " + ((HttpURLConnection) connection).getResponseCode() + " " + url;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs after each read and before the write, so a cancelled
                // download writes no more and the loop ends.
                while ((count = in.read(buffer)) > 0) {
                    if (listener != null && listener.isFileDownloadCancelled()) {
                        error = "cancelled";
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            }
        } catch (IOException | RuntimeException e) {
            error = e.toString();
        }
        if (error != null) {
            // The streams are already closed here, so the partly written file can be removed.
            file.delete();
        }
        return error;
    }
}
