/*
 * Keeps the BookInfo table for books and fanfics through the shared DbHelper. getAll picks rows by
 * their flags field: Books filters on Flags.none, Fanfics on Flags.Fanfic, and all takes every
 * row. setAll brings one type into line with a given list, first deleting rows that are gone and
 * then writing every entry.
 */
package com.torbetia.alexandrov.library.db;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Book infos of the books and the fanfics. Lists are never null: a failed query gives an empty
 * list.
 */
public class BookInfoDbHelper {
    public enum BookInfoType {
        Books,
        Fanfics,
        all
    }

    private DbHelper m_dbHelper = LibraryApplication.getInstance().getDbHelper();

    /**
     * The stored book info with the same id, or null.
     */
    public BookInfo get(BookInfo bookInfo) {
        bookInfo.getId();
        return m_dbHelper.get(BookInfo.class, bookInfo);
    }

    public void set(BookInfo bookInfo) {
        bookInfo.getId();
        m_dbHelper.set(BookInfo.class, bookInfo);
    }

    public BookInfoArray getAllBooks() {
        return getAll(BookInfoType.Books);
    }

    public BookInfoArray getAllFanfics() {
        return getAll(BookInfoType.Fanfics);
    }

    public BookInfoArray getAll(BookInfoType type) {
        List<BookInfo> list;
        switch (type) {
            case Books:
                // Both typed reads use a one-entry filter on FIELD_FLAGS holding the flags' int
                // value.
                list = m_dbHelper.getAll(BookInfo.class, filter(BookInfo.Flags.none));
                break;
            case Fanfics:
                list = m_dbHelper.getAll(BookInfo.class, filter(BookInfo.Flags.Fanfic));
                break;
            // Any type other than Books or Fanfics reads every row without a filter.
            default:
                list = m_dbHelper.getAll(BookInfo.class);
                break;
        }
        BookInfoArray bookInfos = new BookInfoArray();
        if (list != null) {
            bookInfos.addAll(list);
        }
        return bookInfos;
    }

    /**
     * Makes the stored books of the type the given ones: rows missing from the list are deleted,
     * the others inserted or updated.
     */
    public void setAll(BookInfoArray bookInfos, BookInfoType type) {
        // Deletion is decided with contains, so it relies on BookInfo's equals; only rows of this
        // type are scanned, so rows of other types are never deleted here.
        for (BookInfo stored : getAll(type)) {
            if (!bookInfos.contains(stored)) {
                m_dbHelper.delete(BookInfo.class, stored);
            }
        }
        // Every given entry is written, whether it changed or not.
        for (BookInfo bookInfo : bookInfos) {
            set(bookInfo);
        }
    }

    private static Map<String, Object> filter(BookInfo.Flags flags) {
        // Builds the one-entry filter map from the field name to the flags as an int.
        return Collections.<String, Object>singletonMap(BookInfo.FIELD_FLAGS, flags.toInt());
    }
}
