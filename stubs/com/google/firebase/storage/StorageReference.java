package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for Firebase's StorageReference: a path below the storage folder.
 */
public class StorageReference {
    private final String m_path;

    StorageReference(String path) {
        m_path = path;
    }

    public StorageReference child(String path) {
        // Joins with one slash and normalises nothing, whereas Firebase strips extra slashes from
        // child paths.
        return new StorageReference(m_path.isEmpty() ? path : m_path + "/" + path);
    }

    /**
     * Copies the stored file to the destination in the background.
     */
    public FileDownloadTask getFile(File destination) {
        File dir = new File(System.getProperty("firebase.stub.dir", "stubs/data"), "storage");
        return new FileDownloadTask(new File(dir, m_path), destination);
    }
}
