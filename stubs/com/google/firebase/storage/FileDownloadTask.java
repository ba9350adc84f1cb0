package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Firebase's FileDownloadTask: a copy running on its own thread.
 */
public class FileDownloadTask {
    private volatile boolean m_complete = false;
    private volatile boolean m_successful = false;
    private volatile boolean m_cancelled = false;

    FileDownloadTask(final File source, final File destination) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!m_cancelled && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                    m_successful = !m_cancelled;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                m_complete = true;
            }
        }).start();
    }

    public boolean isComplete() {
        return m_complete;
    }

    public boolean isSuccessful() {
        return m_successful;
    }

    /**
     * Returns true even after the copy has finished, whereas Firebase's StorageTask.cancel returns
     * false once a task can no longer be cancelled.
     */
    public boolean cancel() {
        m_cancelled = true;
        return true;
    }
}
