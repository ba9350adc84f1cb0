/*
 * An ORMLite row linking a BookInfo to its BookViewParams and a serialized list of pages, each
 * page a range b..e of the book's text. The text is set from outside with setText and used only to
 * cut out page strings. The start offset and the text marks are read and written straight through
 * to the BookInfo, so those calls need it to be non-null. getPageNumber finds a page by binary
 * search over the page starts, which must be in ascending order.
 */
package com.torbetia.alexandrov.library.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.util.ArrayList;

/**
 * A book laid out into pages for one set of view parameters. The text is read from its file and
 * never stored here; the reading position and the text marks belong to the BookInfo.
 */
@DatabaseTable(tableName = "book")
public class Book {
    public static final String FIELD_BOOK_INFO = "book_info_id";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = FIELD_BOOK_INFO, foreign = true, foreignAutoRefresh = true)
    private BookInfo m_bookInfo;
    /**
     * foreignAutoCreate stores new view parameters when the book is saved.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    private BookViewParams m_bookViewParams;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private PageArray m_pages = new PageArray();

    /**
     * Not a database field, so a loaded book has no text until setText is called.
     */
    private String m_text = null;

    /**
     * No-argument constructor for ORMLite to build rows.
     */
    Book() {
    }

    public Book(BookInfo bookInfo) {
        m_bookInfo = bookInfo;
    }

    public Book(BookInfo bookInfo, BookViewParams bookViewParams) {
        m_bookInfo = bookInfo;
        m_bookViewParams = bookViewParams;
    }

    public BookInfo getBookInfo() {
        return m_bookInfo;
    }

    public void setBookInfo(BookInfo bookInfo) {
        m_bookInfo = bookInfo;
    }

    public BookViewParams getBookViewParams() {
        return m_bookViewParams;
    }

    public void setBookViewParams(BookViewParams bookViewParams) {
        m_bookViewParams = bookViewParams;
    }

    public void setText(String text) {
        m_text = text;
    }

    public TextMarkArray getTextMarks() {
        return m_bookInfo.textMarks;
    }

    public void setTextMarks(TextMarkArray textMarks) {
        m_bookInfo.textMarks = textMarks;
    }

    public void addPages(PageArray pages) {
        m_pages.addAll(pages);
    }

    public void clearPages() {
        m_pages.clear();
    }

    public int getPagesCount() {
        return m_pages.size();
    }

    /**
     * Null when the page does not exist or its text is not loaded.
     */
    public CharSequence getPageText(int pageIndex) {
        if (m_text == null || pageIndex < 0 || pageIndex >= m_pages.size()) {
            return null;
        }
        Page page = m_pages.get(pageIndex);
        // The end is checked against the text, so a text shorter than the layout gives null
        // instead of an exception.
        return page.e <= m_text.length() ? m_text.substring(page.b, page.e) : null;
    }

    /**
     * Index of the page holding the offset: the last page that begins at or before it, and 0 when
     * there are no pages.
     */
    public int getPageNumber(int offset) {
        int low = 0;
        int high = m_pages.size() - 1;
        while (low < high) {
            // Rounding up makes low move forward when the middle matches, so the loop ends.
            // Example: pages start at 0, 100 and 250, and the offset is 180. Middle 1 sets low to
            // 1; middle 2 starts after 180, so high becomes 1; the result is 1.
            int middle = (low + high + 1) / 2;
            if (m_pages.get(middle).b <= offset) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        // With no pages, high is -1 and the loop is skipped, so max gives 0; offsets before the
        // first page also give 0.
        return Math.max(low, 0);
    }

    public int getPageNumber(ContentMark contentMark) {
        return getPageNumber(contentMark.getOffset());
    }

    public int getStartOffset() {
        return m_bookInfo.startOffset;
    }

    public void setStartOffset(int offset) {
        m_bookInfo.startOffset = offset;
    }

    /**
     * Moves the reading position to the start of the page. Positions off the pages (the cover is
     * -1) keep it.
     */
    public void setStartPageNumber(int pageIndex) {
        if (pageIndex >= 0 && pageIndex < m_pages.size()) {
            m_bookInfo.startOffset = m_pages.get(pageIndex).b;
        }
    }

    /**
     * Lines describing the row: its id, the book id, the page size as width x height, and the page
     * count.
     */
    public ArrayList<String> getDump() {
        ArrayList<String> dump = new ArrayList<>();
        dump.add("id: " + id);
        dump.add("book: " + (m_bookInfo != null ? m_bookInfo.getId() : null));
        dump.add("params: " + (m_bookViewParams != null ? m_bookViewParams.m_pageWidth + "x" + m_bookViewParams.m_pageHeight : null));
        dump.add("pages: " + m_pages.size());
        return dump;
    }
}
