/*
 * Exercises the model classes without the app. It covers Book's page lookup by text offset or by
 * ContentMark, and BookInfoArray sorting by date and by title in both directions along with its
 * cycle count. It also round-trips a BookInfo with mixed text marks through a Parcel.
 */
package com.torbetia.alexandrov.library.model;

import android.os.Parcel;

import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void pageLookupByOffsetAndContentMark() {
        Book book = new Book(new BookInfo());
        // With no pages added, the lookup still answers page 0 rather than failing.
        assertEquals(0, book.getPageNumber(50));
        PageArray pages = new PageArray();
        // Pages act as ranges from b up to but not including e: offset 99 is in page 0 and 100
        // starts page 1. An offset past the last end, such as 5000, falls to the last page, 3.
        pages.add(new Page(0, 100));
        pages.add(new Page(100, 250));
        pages.add(new Page(250, 400));
        pages.add(new Page(400, 420));
        book.addPages(pages);

        assertEquals(0, book.getPageNumber(0));
        assertEquals(0, book.getPageNumber(99));
        assertEquals(1, book.getPageNumber(100));
        assertEquals(2, book.getPageNumber(399));
        assertEquals(3, book.getPageNumber(419));
        assertEquals(3, book.getPageNumber(5000));
        // A ContentMark is placed by its offset: 250 starts page 2, and 180 lies inside page 1,
        // which spans 100 to 250.
        assertEquals(2, book.getPageNumber(new ContentMark("Chapter 3", 250)));
        assertEquals(1, book.getPageNumber(new ContentMark("Chapter 2", 180)));
    }

    @Test
    public void sortsBothWaysAndCountsCycles() {
        BookInfoArray books = new BookInfoArray();
        books.add(book("beta", "Sea", 2, 1));
        books.add(book("Alpha", "", 1, 7));
        books.add(book("gamma", "North", 1, 3));
        books.add(book("Delta", "Sea", 2, 0));

        // The expected order matches sorting by dbVersion, then index: ascending gives gamma (1,
        // 3), Alpha (1, 7), Delta (2, 0), beta (2, 1).
        books.sortByDate(true);
        assertEquals(Arrays.asList("gamma", "Alpha", "Delta", "beta"), titles(books));
        books.sortByDate(false);
        assertEquals(Arrays.asList("beta", "Delta", "Alpha", "gamma"), titles(books));
        // Title order ignores case; a case-sensitive order would put Alpha and Delta ahead of
        // beta.
        books.sortByTitle(true);
        assertEquals(Arrays.asList("Alpha", "beta", "Delta", "gamma"), titles(books));
        books.sortByTitle(false);
        assertEquals(Arrays.asList("gamma", "Delta", "beta", "Alpha"), titles(books));

        // Only Sea and North count: the two Sea books count once, and Alpha's empty cycle adds
        // nothing.
        assertEquals(2, books.getCycleCount());
    }

    @Test
    public void bookInfoWithTextMarksThroughParcel() {
        BookInfo bookInfo = book("The Northern Road", "Northern Chronicles", 3, 12);
        bookInfo.fileText = "text.txt";
        bookInfo.startOffset = 1234;
        bookInfo.setRead();
        bookInfo.textMarks = new TextMarkArray();
        bookInfo.textMarks.add(new ContentMark("Chapter 1", 0));
        bookInfo.textMarks.add(new PageMark(900));

        // The parcel is written, then rewound to position 0, because the creator reads from the
        // current data position.
        Parcel parcel = Parcel.obtain();
        bookInfo.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BookInfo copy = BookInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // The copy must keep the id built from index 12 and the read flag. Each mark must keep its
        // concrete type; fileCover was never set and stays null.
        assertEquals(bookInfo, copy);
        assertEquals("book12", copy.getId());
        assertEquals(bookInfo.getDump(), copy.getDump());
        assertNull(copy.fileCover);
        assertTrue(copy.isRead());
        assertEquals("Chapter 1", ((ContentMark) copy.textMarks.get(0)).getTitle());
        assertTrue(copy.textMarks.get(1) instanceof PageMark);
        assertEquals(900, copy.textMarks.get(1).getOffset());
    }

    private static BookInfo book(String title, String cycle, int dbVersion, int index) {
        BookInfo bookInfo = new BookInfo();
        bookInfo.title = title;
        bookInfo.cycle = cycle;
        bookInfo.dbVersion = dbVersion;
        bookInfo.index = index;
        return bookInfo;
    }

    private static List<String> titles(BookInfoArray books) {
        List<String> titles = new ArrayList<>();
        for (BookInfo bookInfo : books) {
            titles.add(bookInfo.title);
        }
        return titles;
    }
}
