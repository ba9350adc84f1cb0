/*
 * Downloads the cover and the text of each given book in turn, saves them under random file names
 * and stores the names in the database. A partial wake lock is held from onPreExecute until the
 * task ends or is cancelled. The first failed download stops the loop and removes that book's
 * files, while books finished earlier stay stored. doInBackground returns null on success or the
 * error from downloadFile, which is turned into a localized message for the listener.
 */
package com.torbetia.alexandrov.library.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.UUID;

public class BooksDownloadTask
        extends AsyncTask<BookInfoArray, BookInfo, String>
        implements FileManager.IFileDownloadListener {

    public interface IBooksDownloadListener {
        void onBooksDownloadBegin();
        void onBooksDownloadEnd(String result);
        void onBooksDownloadCancel(int count, String result);
        void onBookDownloaded(int count, BookInfo bookInfo);
    }

    /**
     * Filled at the end of doInBackground with every stored book, whatever the outcome; null until
     * then.
     */
    private BookInfoArray m_bookInfos = null;
    private IBooksDownloadListener m_listener;

    private FileManager m_fileManager;
    private BookInfoDbHelper m_bookInfoDbHelper;
    private PowerManager.WakeLock m_wakeLock;
    /**
     * Books fully downloaded and stored so far, reported with each progress call and on cancel.
     */
    private int m_count;

    public BooksDownloadTask(IBooksDownloadListener listener) {
        super();
        m_listener = listener;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        m_fileManager = FileManager.getInstance();
        m_bookInfoDbHelper = new BookInfoDbHelper();

        // Keeps the CPU running with the screen off; both onPostExecute and onCancelled release
        // the lock.
        PowerManager powerManager = (PowerManager) LibraryApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        m_wakeLock.acquire();
        m_count = 0;
        if (m_listener != null) {
            m_listener.onBooksDownloadBegin();
        }
    }

    @Override
    protected String doInBackground(BookInfoArray... bookInfosList){
        String result = null;
        BookInfoArray bookInfos = bookInfosList[0];
        for (BookInfo bookInfo : bookInfos) {
            String fileCover = UUID.randomUUID().toString() + ".jpg";
            result = m_fileManager.downloadFile(bookInfo.urlCover, fileCover, this);
            // A non-null result is an error message: the cover file is removed and the loop stops
            // with that result.
            if (result != null) {
                try {
                    m_fileManager.deleteFile(fileCover);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
            String fileText = UUID.randomUUID().toString() + ".txt";
            result = m_fileManager.downloadFile(bookInfo.urlText, fileText, this);
            if (result != null) {
                try {
                    m_fileManager.deleteFile(fileCover);
                    m_fileManager.deleteFile(fileText);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
            // The names are set on the caller's own BookInfo, so any other holder of the same
            // object sees the files.
            bookInfo.fileCover = fileCover;
            bookInfo.fileText = fileText;
            m_bookInfoDbHelper.set(bookInfo);
            ++m_count;
            // The cancel check comes after storing, so the current book stays saved but is not
            // reported through progress.
            if (isCancelled()) {
                break;
            }
            publishProgress(bookInfo);
        }
        m_bookInfos = m_bookInfoDbHelper.getAllBooks();
        return result;
    }

    @Override
    protected void onProgressUpdate(BookInfo... progres) {
        if (m_listener != null) {
            m_listener.onBookDownloaded(m_count, progres[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        m_wakeLock.release();
        String message;
        if (result == null) {
            message = LibraryApplication.getInstance().getResources().getString(R.string.download_books_complete);
        }
        else {
            message = LibraryApplication.getInstance().getResources().getString(R.string.download_books_error)
                    + result;
        }
        if (m_listener != null) {
            m_listener.onBooksDownloadEnd(message);
        }

    }

    @Override
    protected void onCancelled (String result)
    {
        super.onCancelled(result);
        m_wakeLock.release();
        // The message stays null when the task was cancelled without a download error.
        String message = null;
        if (result != null) {
            message = LibraryApplication.getInstance().getResources().getString(R.string.download_books_cancel)
                    + result;
        }
        if (m_listener != null) {
            m_listener.onBooksDownloadCancel(m_count, message);
        }
    }

    @Override
    public boolean isFileDownloadCancelled() {
        return isCancelled();
    }

    public BookInfoArray getBookInfos() {
        return m_bookInfos;
    }

}
