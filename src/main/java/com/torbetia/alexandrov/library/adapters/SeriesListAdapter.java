/*
 * Groups books by series instead of cycle, keeping CycleListAdapter's cycleNumber order inside
 * each group.
 */
package com.torbetia.alexandrov.library.adapters;

import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;

/**
 * Books grouped by series, in cycle order; a book outside any series is a group of its own.
 */
public class SeriesListAdapter extends CycleListAdapter {
    public SeriesListAdapter(ListFragment fragment, ListFragment.IBookListListener listener) {
        super(fragment, listener);
    }

    @Override
    protected String[] getGroupNames(BookInfo bookInfo) {
        // One name per book, so a book is never in two series groups.
        return new String[]{bookInfo.series.isEmpty() ? bookInfo.title : bookInfo.series};
    }
}
