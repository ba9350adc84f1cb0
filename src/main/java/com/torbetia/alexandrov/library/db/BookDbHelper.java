/*
 * Stores one Book row for each layout of a book, each with the BookViewParams it was laid out for.
 * get picks, from getAll's rows for the book info's id, the first whose parameters are equal to
 * the given ones. delete removes a layout together with its parameters, and deleteAll does so for
 * every layout of one book.
 */
package com.torbetia.alexandrov.library.db;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stored book layouts. A book's layouts carry the caller's BookInfo, so reading positions set on
 * it stay in one object.
 */
public class BookDbHelper {
    private DbHelper m_dbHelper = LibraryApplication.getInstance().getDbHelper();

    /**
     * The stored layout of the book for these view parameters, or null.
     */
    public Book get(BookInfo bookInfo, BookViewParams bookViewParams) {
        for (Book book : getAll(bookInfo)) {
            // Rows without view parameters never match.
            if (book.getBookViewParams() != null && book.getBookViewParams().isEqual(bookViewParams)) {
                return book;
            }
        }
        return null;
    }

    public List<Book> getAll(BookInfo bookInfo) {
        // Filters on the book info's id, so only that book's layouts come back.
        List<Book> books = m_dbHelper.getAll(Book.class,
                Collections.<String, Object>singletonMap(Book.FIELD_BOOK_INFO, bookInfo.getId()));
        if (books == null) {
            // A failed read gives an empty list, so get and deleteAll then simply find nothing.
            return new ArrayList<>();
        }
        for (Book book : books) {
            book.setBookInfo(bookInfo);
        }
        return books;
    }

    public void set(Book book) {
        m_dbHelper.set(Book.class, book);
    }

    /**
     * Deletes the layout together with its view parameters.
     */
    public boolean delete(Book book) {
        // Only the Book row's delete result is returned; the parameters row is deleted after it.
        boolean deleted = m_dbHelper.delete(Book.class, book);
        if (book.getBookViewParams() != null) {
            m_dbHelper.delete(BookViewParams.class, book.getBookViewParams());
        }
        return deleted;
    }

    public void deleteAll(BookInfo bookInfo) {
        for (Book book : getAll(bookInfo)) {
            delete(book);
        }
    }
}
