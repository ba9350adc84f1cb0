/*
 * Reads, stores and removes Bookmark rows through the application's DbHelper, which is fetched
 * once when this helper is built, so the application instance must already exist. deleteAll looks
 * up one book's rows by its id and deletes them one at a time.
 */
package com.torbetia.alexandrov.library.db;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.BookmarkArray;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.util.Collections;
import java.util.List;

public class BookmarkDbHelper {
    private DbHelper m_dbHelper = LibraryApplication.getInstance().getDbHelper();

    /**
     * All bookmarks of all books, or null when the query fails.
     */
    public BookmarkArray getAll() {
        List<Bookmark> list = m_dbHelper.getAll(Bookmark.class);
        if (list == null) {
            return null;
        }
        BookmarkArray bookmarks = new BookmarkArray();
        // The query's rows are copied into a BookmarkArray, so an empty table gives an empty
        // array, not null.
        bookmarks.addAll(list);
        return bookmarks;
    }

    public void set(Bookmark bookmark) {
        m_dbHelper.set(Bookmark.class, bookmark);
    }

    public boolean delete(Bookmark bookmark) {
        return m_dbHelper.delete(Bookmark.class, bookmark);
    }

    public void deleteAll(BookInfo bookInfo) {
        List<Bookmark> bookmarks = m_dbHelper.getAll(Bookmark.class,
                Collections.<String, Object>singletonMap(Bookmark.FIELD_BOOK_INFO, bookInfo.getId()));
        // A failed query deletes nothing, and the result of each delete is ignored.
        if (bookmarks != null) {
            for (Bookmark bookmark : bookmarks) {
                m_dbHelper.delete(Bookmark.class, bookmark);
            }
        }
    }
}
