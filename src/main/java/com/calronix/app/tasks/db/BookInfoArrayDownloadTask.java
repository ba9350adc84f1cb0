/*
 * Loads book or fanfic listings, chosen by m_fanfics, for the library book info download task,
 * either from Firebase Realtime Database snapshots or from the shared file database. Both paths go
 * through createBookInfo, so field mapping and index parsing match whichever source is used. The
 * necessity check, the version being loaded and the settings key the loaded version is saved to
 * all follow the same books or fanfics choice. This ties the saved version to
 * DataService.isBookInfosDownloadNecessary.
 */
package com.calronix.app.tasks.db;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.calronix.app.CalronixBookApplication;
import com.calronix.app.model.data.FirebaseBookInfo;
import com.calronix.app.services.DataService;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;

import java.util.HashMap;
import java.util.Map;

public class BookInfoArrayDownloadTask extends com.torbetia.alexandrov.library.tasks.data.BookInfoArrayDownloadTask
{
    /**
     * Prefixes stripped from entry keys to get the numeric index, so fan7 gives 7 and books12
     * gives 12.
     */
    private static final String DB_ENTRY_KEY_FANFIC = "fan";
    private static final String DB_ENTRY_KEY_BOOK = "books";

    public BookInfoArrayDownloadTask(DataService service, DataTaskData data, boolean fanfics)
    {
        super(service, data, fanfics);
    }

    @Override
    protected boolean isDownloadNecessary()
    {
        return DataService.isBookInfosDownloadNecessary(m_fanfics);
    }

    @Override
    protected BookInfoArray loadFromFile()
    {
        return DataService.g_fileDb != null ? createFromFileDb() : null;
    }

    @Override
    protected DatabaseReference getFirebaseReference()
    {
        // Realtime Database node read when loading from Firebase.
        return m_fanfics ? FirebaseDatabase.getInstance().getReference("fanfics") : FirebaseDatabase.getInstance().getReference("books");
    }

    @Override
    protected int getLoadingDbVersion()
    {
        // Returns -1 while no app info is known.
        return DataService.g_appInfo != null ? (m_fanfics ? DataService.g_appInfo.m_dbVersionFanfix : DataService.g_appInfo.m_dbVersionBooks) : -1;
    }

    @Override
    protected void saveLoadedDbVersion(int version)
    {
        // Writes the key that isBookInfosDownloadNecessary reads, so once the saved version
        // matches app info, that list no longer counts as needing a download.
        LibrarySettingsManager settingsManager = CalronixBookApplication.getInstance().getSettingsManager();

        if (m_fanfics)
            settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_FANFICS, version);
        else
            settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_BOOKS, version);
    }

    @Override
    protected BookInfoArray getAll()
    {
        return m_fanfics ? m_bookInfoDbHelper.getAllFanfics() : m_bookInfoDbHelper.getAllBooks();
    }

    @Override
    protected BookInfo createObject(DataSnapshot snapshot)
    {
        // The snapshot value is mapped into FirebaseBookInfo, and the key is kept for parsing the
        // index.
        FirebaseBookInfo firebaseBookInfo = snapshot.getValue(FirebaseBookInfo.class);
        String key = snapshot.getKey();
        return createBookInfo(key, firebaseBookInfo);
    }

    private BookInfo createBookInfo(String key, FirebaseBookInfo firebaseBookInfo)
    {
        BookInfo bookInfo = new BookInfo();

        bookInfo.title = firebaseBookInfo.title;
        bookInfo.authors = firebaseBookInfo.author;
        // The stored group field fills series, the stored series field fills cycle, and number
        // gives the position in that cycle.
        bookInfo.series = firebaseBookInfo.group;
        bookInfo.cycle = firebaseBookInfo.series;
        bookInfo.cycleNumber = firebaseBookInfo.number;
        bookInfo.description = firebaseBookInfo.desc;
        bookInfo.urlCover = firebaseBookInfo.cover;
        bookInfo.urlText = firebaseBookInfo.url;
        bookInfo.flags = m_fanfics ? BookInfo.Flags.Fanfic.toInt() : BookInfo.Flags.none.toInt();

        String keyPrefix = m_fanfics ? DB_ENTRY_KEY_FANFIC : DB_ENTRY_KEY_BOOK;
        // Keys without the matching prefix leave index untouched. A non-numeric or empty suffix,
        // as in booksX or books, throws NumberFormatException, which is printed and also leaves
        // index untouched.
        if (key.startsWith(keyPrefix))
        {
            String indexStr = key.substring(keyPrefix.length());
            try
            {
                bookInfo.index = Integer.parseInt(indexStr);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }
        return bookInfo;
    }

    private BookInfoArray createFromFileDb()
    {
        BookInfoArray bookInfos = new BookInfoArray();

        HashMap<String,FirebaseBookInfo> firebaseBookInfos;
        if (m_fanfics)
        {
            // Fanfics and books come from separate maps of the same file database. A missing map
            // yields an empty array.
            firebaseBookInfos = DataService.g_fileDb.fanfics;
        }
        else
        {
            firebaseBookInfos = DataService.g_fileDb.books;
        }

        if (firebaseBookInfos != null)
        {
            for (Map.Entry<String, FirebaseBookInfo> bookInfoEntry : firebaseBookInfos.entrySet())
            {
                FirebaseBookInfo firebaseBookInfo = bookInfoEntry.getValue();

                String key = bookInfoEntry.getKey();
                BookInfo bookInfo = createBookInfo(key, firebaseBookInfo);
                bookInfos.add(bookInfo);
            }
        }

        return bookInfos;
    }
}
