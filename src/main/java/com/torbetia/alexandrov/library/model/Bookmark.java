/*
 * Stores a named reading position, an offset into a book's text, as an ORMLite row linked to its
 * BookInfo through a foreign column.
 */
package com.torbetia.alexandrov.library.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.util.ArrayList;

@DatabaseTable(tableName = "bookmark")
public class Bookmark {
    /**
     * Column name of the book link, public so that queries can filter bookmarks by book.
     */
    public static final String FIELD_BOOK_INFO = "book_info_id";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int m_offset;
    @DatabaseField
    private String m_name;
    /**
     * With foreignAutoRefresh, reading a bookmark also loads the full BookInfo rather than only
     * its id.
     */
    @DatabaseField(columnName = FIELD_BOOK_INFO, foreign = true, foreignAutoRefresh = true)
    private BookInfo m_bookInfo;

    /**
     * Package-private no-argument constructor for ORMLite.
     */
    Bookmark() {
    }

    public Bookmark(int offset, String name, BookInfo bookInfo) {
        m_offset = offset;
        m_name = name;
        m_bookInfo = bookInfo;
    }

    public BookInfo getBookInfo() {
        return m_bookInfo;
    }

    public int getOffset() {
        return m_offset;
    }

    public String getName() {
        return m_name;
    }

    public ArrayList<String> getDump() {
        ArrayList<String> dump = new ArrayList<>();
        dump.add("id: " + id);
        dump.add("name: " + m_name);
        // Prints null when no book is linked instead of failing.
        dump.add("book: " + (m_bookInfo != null ? m_bookInfo.getId() : null) + " @" + m_offset);
        return dump;
    }
}
