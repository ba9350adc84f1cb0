/*
 * Serves the reader's ViewPager with one PageFragment per position, built from the position alone.
 * The number of positions is the Book's page count plus one for the cover. refresh swaps the Book
 * and can force every page fragment to be rebuilt.
 */
package com.torbetia.alexandrov.library.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torbetia.alexandrov.library.fragments.read.PageFragment;
import com.torbetia.alexandrov.library.model.Book;

/**
 * The reader's pages: position 0 is the cover, position n is page n-1.
 */
public class PagesAdapter extends FragmentStatePagerAdapter {
    private Book m_book;
    private boolean m_refreshPages = false;

    public PagesAdapter(FragmentManager fm, Book book) {
        super(fm);
        m_book = book;
    }

    @Override
    public int getCount() {
        // Example: a book of 10 pages gives 11 positions, 0 to 10.
        return m_book.getPagesCount() + 1;
    }

    @Override
    public Fragment getItem(int position) {
        return PageFragment.newInstance(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate existing fragments; POSITION_UNCHANGED
        // keeps them.
        return m_refreshPages ? POSITION_NONE : POSITION_UNCHANGED;
    }

    /**
     * With refreshPages the pages already made are made again, for a new text or new settings.
     */
    public void refresh(Book book, boolean refreshPages) {
        m_book = book;
        m_refreshPages = refreshPages;
        notifyDataSetChanged();
        // The pager asks getItemPosition during notifyDataSetChanged, so the flag is cleared right
        // after, and later updates keep their pages unless a rebuild is asked for again.
        m_refreshPages = false;
    }
}
