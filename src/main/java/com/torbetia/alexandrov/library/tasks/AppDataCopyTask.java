/*
 * On a background thread, doInBackground lists every file under the files folder and the database
 * folder as source and destination pairs, announces the total, and copies the files one by one. It
 * then writes or reads the settings file. Progress goes through publishProgress to
 * onProgressUpdate on the main thread, where a negative value starts the count and positive values
 * report items done. The listener is called only there and in onPostExecute, which passes null on
 * success or the text of the first exception. m_count is the running item count shared by the copy
 * and settings steps.
 */
package com.torbetia.alexandrov.library.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.gson.reflect.TypeToken;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.utils.SingletonGson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies this app's data (its files, its database and its settings) into the folder shared
 * between packages for the package (save), or from there back into this app (restore). The
 * listener hears the number of items, each one copied, and the end with the error or null.
 */
public class AppDataCopyTask extends AsyncTask<Void, Integer, String> {
    public interface IAppDataCopyListener {
        void onAppDataCopyBegin(int max);

        void onAppDataCopied(int count);

        void onAppDataCopyEnd(String error);
    }

    /**
     * Subfolder and file names inside the shared package folder; save and restore must use the
     * same ones.
     */
    private static final String DIR_FILES = "files";
    private static final String DIR_DATABASES = "databases";
    private static final String FILE_SETTINGS = "settings.json";

    private String m_packageName;
    private boolean m_save;
    private IAppDataCopyListener m_listener;
    /**
     * Items finished so far. copy and the settings step both raise it, so on success the last
     * value equals the announced total.
     */
    private int m_count = 0;

    public AppDataCopyTask(String packageName, boolean save, IAppDataCopyListener listener) {
        m_packageName = packageName;
        m_save = save;
        m_listener = listener;
    }

    @Override
    protected String doInBackground(Void... args) {
        Context context = LibraryApplication.getInstance();
        File shared = FileManager.getInstance().getSharedFile(m_packageName);
        File files = context.getFilesDir();
        // This is the folder holding the helper's database file, so every file in that folder is
        // copied, not only that database.
        File databases = context.getDatabasePath(LibraryApplication.getInstance().getDbHelper().getDbFileName()).getParentFile();
        File sharedFiles = new File(shared, DIR_FILES);
        File sharedDatabases = new File(shared, DIR_DATABASES);
        try {
            List<File[]> copies = new ArrayList<>();
            // Save copies from this app to the shared folder and restore copies the other way; the
            // same two pairs of folders are used, only swapped.
            if (m_save) {
                list(files, sharedFiles, copies);
                list(databases, sharedDatabases, copies);
            } else {
                list(sharedFiles, files, copies);
                list(sharedDatabases, databases, copies);
            }
            // The total is one more than the number of files, to cover the settings step. Example:
            // 3 files announce 4, then report 1, 2 and 3, and 4 after the settings.
            publishProgress(-(copies.size() + 1));
            for (File[] copy : copies) {
                copy(copy[0], copy[1]);
            }
            if (m_save) {
                saveSettings(context, new File(shared, FILE_SETTINGS));
            } else {
                restoreSettings(context, new File(shared, FILE_SETTINGS));
            }
            // Counts the settings step even when restore found no settings file, so the last
            // report always reaches the total.
            publishProgress(++m_count);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return e.toString();
        }
        return null;
    }

    /**
     * The copies that bring the files below the source folder to the same places below the
     * destination.
     */
    private void list(File src, File dst, List<File[]> copies) {
        // listFiles gives null when the folder does not exist or cannot be read, so a missing
        // folder adds nothing. Empty folders are never recreated, because only files are listed.
        File[] children = src.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // The recursion keeps the relative path: src/a/b.txt maps to dst/a/b.txt.
                    list(child, new File(dst, child.getName()), copies);
                } else {
                    copies.add(new File[]{child, new File(dst, child.getName())});
                }
            }
        }
    }

    private void copy(File src, File dst) throws IOException {
        // Destination folders are created on demand. An existing destination file is overwritten
        // from its start, because FileOutputStream truncates it.
        dst.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the file, and with a non-empty buffer it does not
            // return 0 before that.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        // Reported after each finished file, so a failure partway through a file leaves the count
        // at the files already done.
        publishProgress(++m_count);
    }

    /**
     * Settings are kept as a type and a value per key, so each comes back with its own type.
     */
    private void saveSettings(Context context, File file) throws IOException {
        Map<String, String[]> settings = new HashMap<>();
        for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
            Object value = entry.getValue();
            // Example: an int setting of 5 is saved as Integer and 5, and a boolean as Boolean and
            // true.
            settings.put(entry.getKey(), new String[]{value.getClass().getSimpleName(), String.valueOf(value)});
        }
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            SingletonGson.getInstance().toJson(settings, writer);
        }
    }

    private void restoreSettings(Context context, File file) throws IOException {
        // When no save ever happened, the settings are left untouched rather than the task
        // failing.
        if (!file.exists()) {
            return;
        }
        Map<String, String[]> settings;
        try (Reader reader = new FileReader(file)) {
            settings = SingletonGson.getInstance().fromJson(reader, new TypeToken<Map<String, String[]>>() {}.getType());
        }
        // Restored keys are added or overwritten; settings that exist now but are absent from the
        // file are kept.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (Map.Entry<String, String[]> entry : settings.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue()[1];
            switch (entry.getValue()[0]) {
                case "Boolean":
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                    break;
                case "Integer":
                    editor.putInt(key, Integer.parseInt(value));
                    break;
                case "Long":
                    editor.putLong(key, Long.parseLong(value));
                    break;
                case "Float":
                    editor.putFloat(key, Float.parseFloat(value));
                    break;
                // Strings, and any other type name, are put back as strings.
                default:
                    editor.putString(key, value);
                    break;
            }
        }
        // commit writes synchronously on this background thread, so the settings are on disk when
        // the task ends.
        editor.commit();
    }

    /**
     * A negative value announces the number of items to copy.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the main thread.
        if (values[0] < 0) {
            m_listener.onAppDataCopyBegin(-values[0]);
        } else {
            m_listener.onAppDataCopied(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String error) {
        // A null error means success.
        m_listener.onAppDataCopyEnd(error);
    }
}
