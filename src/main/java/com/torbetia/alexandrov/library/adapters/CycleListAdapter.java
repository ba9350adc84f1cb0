/*
 * Reuses AuthorListAdapter's grouping with one name per book: the cycle, or the book's own title
 * when it has none. Inside a group, books are ordered by cycleNumber, in the same direction as the
 * groups.
 */
package com.torbetia.alexandrov.library.adapters;

import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.Collections;
import java.util.Comparator;

/**
 * Books grouped by cycle, in cycle order; a book outside any cycle is a group of its own.
 */
public class CycleListAdapter extends AuthorListAdapter {
    public CycleListAdapter(ListFragment fragment, ListFragment.IBookListListener listener) {
        super(fragment, listener);
    }

    @Override
    protected String[] getGroupNames(BookInfo bookInfo) {
        return new String[]{bookInfo.cycle.isEmpty() ? bookInfo.title : bookInfo.cycle};
    }

    @Override
    protected void sortGroup(BookInfoArray books, final boolean asc) {
        Collections.sort(books, new Comparator<BookInfo>() {
            @Override
            public int compare(BookInfo b0, BookInfo b1) {
                // Long.compare gives the order without subtracting, so large numbers cannot
                // overflow; swapping the arguments makes it descending. Books with equal numbers
                // keep their order, since Collections.sort is stable.
                return asc ? Long.compare(b0.cycleNumber, b1.cycleNumber) : Long.compare(b1.cycleNumber, b0.cycleNumber);
            }
        });
    }
}
