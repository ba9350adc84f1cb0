/*
 * Gives subclasses a blocking download of a storage file into the app cache, for use from the
 * task's background thread. The helper starts the storage download, polls it until it completes
 * and returns the file or null. Subclasses decide when a download is needed and what to do with
 * the file.
 */
package com.torbetia.alexandrov.library.tasks.data;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.services.DataService;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the file database from storage; the app parses it.
 */
public abstract class FileDbDownloadTask extends DataTask {
    /**
     * The pause between checks of the storage task; a cancel is noticed within about this long.
     */
    private static final long POLL_MS = 50;

    public FileDbDownloadTask(DataService service, DataTaskData data) {
        super(service, data);
    }

    protected abstract boolean isDownloadNecessary();

    /**
     * Downloads into a temporary file. Returns null when the download fails or the task is
     * cancelled.
     */
    protected File downloadFileFromStorage(StorageReference storageReference) {
        File file;
        try {
            // Each call gets a fresh unique name in the cache directory, so two downloads never
            // share a file.
            file = File.createTempFile("filedb", ".json", LibraryApplication.getInstance().getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        FileDownloadTask task = storageReference.getFile(file);
        // The loop ends only when storage reports the task complete, so a cancel requested here
        // still waits for that.
        while (!task.isComplete()) {
            if (isCancelled()) {
                task.cancel();
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                task.cancel();
            }
        }
        if (!task.isSuccessful()) {
            // The partial or empty file is removed. On success the caller gets the file, and
            // nothing here removes it.
            file.delete();
            return null;
        }
        return file;
    }
}
