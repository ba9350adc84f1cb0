/*
 * Answers questions about a book's state from its stored fields and carries out storage work for
 * books. The storage work covers reading the downloaded text, saving a laid-out book for its page
 * orientation, deleting a book with its bookmarks, files and last-opened setting, and loading
 * covers. checkNewBooks compares entries against the database version last shown and writes the
 * result to a settings flag. All methods are static and fetch the settings, file manager or
 * database helpers on each call instead of keeping state.
 */
package com.torbetia.alexandrov.library.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookDbHelper;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.db.BookmarkDbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.manager.GraphicsManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class BookUtils
{
    public static final String FILE_TEXT_CHARSET_NAME = "cp1251";

    public static boolean isBookReading(BookInfo bookInfo)
    {
        return isBookDownloaded(bookInfo);
    }

    public static boolean isBookDownloaded(BookInfo bookInfo)
    {
        // A book counts as downloaded only when both the cover path and the text path are set;
        // either one being null gives false.
        return bookInfo.fileCover != null && bookInfo.fileText != null;
    }

    public static boolean isBookDownloaded(Book book)
    {
        BookInfo bookInfo = book.getBookInfo();
        return isBookDownloaded(bookInfo);
    }

    public static boolean isBookFormatted(Book book)
    {
        return book.getTextMarks() != null;
    }

    public static boolean isBookNew(BookInfo bookInfo, int shownDbVersion)
    {
        // Strictly greater: with shownDbVersion 5, an entry at version 6 is new, while one at 5 is
        // not.
        return bookInfo.dbVersion > shownDbVersion;
    }

    public static boolean checkNewBooks(BookInfoArray bookInfos, boolean fanfics)
    {
        // Books and fanfics keep separate shown versions and separate flags, chosen by the fanfics
        // argument.
        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        int shownDbVersion;
        if (fanfics) {
            shownDbVersion = (Integer)settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_SHOWN_FANFICS);
        } else {
            shownDbVersion = (Integer)settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_SHOWN_BOOKS);
        }
        boolean newBooks = false;
        // Stops at the first new entry; an empty array leaves newBooks false, and that false is
        // still written to the flag.
        for (BookInfo bookInfo : bookInfos) {
            if (BookUtils.isBookNew(bookInfo, shownDbVersion)) {
                newBooks = true;
                break;
            }
        }
        if (fanfics) {
            settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_NEW_FANFICS, newBooks);
        } else {
            settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_NEW_BOOKS, newBooks);
        }
        return newBooks;
    }

    public static int getBookOrientation(Book book)
    {
        // Landscape only when the page is wider than it is tall: 800x600 gives landscape, while
        // 600x800 and a square 600x600 both give portrait.
        return book.getBookViewParams().m_pageWidth > book.getBookViewParams().m_pageHeight ?
                Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    public static void loadBookCover(Context context, BookInfo bookInfo, ImageView imageView,
                                     boolean cache, boolean blur, Target target)
    {
        GraphicsManager.LoadRequest loadRequest;
        // A local cover file wins over the remote URL, and the cache option is applied only in the
        // URL branch.
        if (bookInfo.fileCover != null) {
            File file = FileManager.getInstance().getFile(bookInfo.fileCover);
            loadRequest = GraphicsManager.with(context).from(file);
        } else {
            loadRequest = GraphicsManager.with(context).from(bookInfo.urlCover);
            if (cache) {
                loadRequest.cache();
            }
        }
        loadRequest.fit(imageView);
        if (blur) {
            loadRequest.blur(10);
        }
        loadRequest.cacheId(bookInfo.title);
        // With a target, the image goes there instead of into imageView, though imageView was
        // still used above to size the request through fit.
        if (target != null) {
            loadRequest.into(target);
        } else {
            loadRequest.into(imageView);
        }
    }

    public static String readBookText(Book book)
    {
        BookInfo bookInfo = book.getBookInfo();
        StringBuilder textBuilder = new StringBuilder();
        // try-with-resources closes the stream; on IOException the text read so far is returned,
        // which may be an empty string.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                FileManager.getInstance().openFileInputStream(bookInfo.fileText), FILE_TEXT_CHARSET_NAME))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips each line ending, so every line, the last one included, ends
                // with a single \n whatever endings the file used.
                textBuilder.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return textBuilder.toString();
    }

    public static void saveBook(Book book)
    {
        int bookOrientation = getBookOrientation(book);
        BookDbHelper bookDBHelper = new BookDbHelper();
        // Only stored copies whose orientation matches the new copy are deleted, so a copy laid
        // out for the other orientation survives and each save replaces its own orientation's
        // copy.
        List<Book> books = bookDBHelper.getAll(book.getBookInfo());
        // Удаляем сохранённые копии книги с той же ориентацией
        for (Book bk : books) {
            if (getBookOrientation(bk) == bookOrientation) {
                bookDBHelper.delete(bk);
            }
        }
        bookDBHelper.set(book);
    }

    public static void deleteBook(BookInfo bookInfo)
    {
        BookDbHelper bookDbHelper = new BookDbHelper();
        bookDbHelper.deleteAll(bookInfo);
        BookmarkDbHelper bookmarkDbHelper = new BookmarkDbHelper();
        bookmarkDbHelper.deleteAll(bookInfo);
        LibrarySettingsManager librarySettingsManager = LibraryApplication.getInstance().getSettingsManager();
        String lastOpenedBook = (String) librarySettingsManager.get(LibrarySettingsManager.SETTINGS_NAME_LAST_OPENED_BOOK);
        // The last-opened setting is cleared only when it holds this book's id; a setting naming
        // another book is kept.
        if ( lastOpenedBook != null &&
                !lastOpenedBook.isEmpty() &&
                lastOpenedBook.equals(bookInfo.getId()) ) {
            librarySettingsManager.remove(LibrarySettingsManager.SETTINGS_NAME_LAST_OPENED_BOOK);
        }
        // File deletion errors are printed and swallowed so that the info is still reset and
        // stored below.
        try {
            FileManager fileManager = FileManager.getInstance();
            if (bookInfo.fileCover != null) {
                fileManager.deleteFile(bookInfo.fileCover);
            }
            if (bookInfo.fileText != null) {
                fileManager.deleteFile(bookInfo.fileText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // reset runs only after the file deletions, which read fileCover and fileText from this
        // same object; the reset info is then written back.
        bookInfo.reset();
        BookInfoDbHelper bookInfoDbHelper = new BookInfoDbHelper();
        bookInfoDbHelper.set(bookInfo);
    }
}
