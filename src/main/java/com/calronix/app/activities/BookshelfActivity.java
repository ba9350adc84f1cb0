/*
 * Shows the user's own books in three tabs: books being read, cycles being read, and books already
 * read. On create it asks the data service to read all books. The ReadAllBooks result arrives in
 * onEvent and is passed to setBookList. The book lists are then filled by updateFragmentBookLists,
 * which puts each book into the per-tab lists m_arrayBookInfos[0..2] and rewrites the tab titles
 * with counts. setFragmentTypes picks what kind of list each tab shows, based on the sort type and
 * the show-cycles setting. It is rerun whenever either of these changes.
 */
package com.calronix.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;

import com.calronix.app.CalronixBookApplication;
import com.calronix.app.R;
import com.calronix.app.services.DataService;
import com.torbetia.alexandrov.library.activities.TabBooksListActivity;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.events.BookInfoEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;
import com.torbetia.alexandrov.library.utils.BookUtils;

public class BookshelfActivity extends TabBooksListActivity {

    public BookshelfActivity() {
        super(3, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The titles start with a count of 0. updateFragmentBookLists later rewrites them with the
        // real counts.
        m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_reading_book, 0)));
        m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_reading_cycle, 0)));
        m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_read, 0)));

        // The pager's fragment types must match the current sort and setting before the first
        // fragment is shown.
        setFragmentTypes();

        showListFragment(ListFragment.FragmentType.Book);

        // Read all the books.
        Intent readBooksIntent = new Intent(this, DataService.class);
        // The result does not come back here. It arrives later as a ReadAllBooks event in onEvent.
        readBooksIntent.putExtra(DataService.INTENT_DATA_TASK_DATA, new DataTaskData(DataTaskData.TaskType.ReadAllBooks));
        startService(readBooksIntent);
    }

    @Override
    public void onEvent(Event event) {
        // Only ReadAllBooks is handled here. Every event, handled or not, is still passed on to
        // the base class after the list is set.
        switch (event.getTaskType()) {
            case ReadAllBooks: {
                BookInfoEvent bookInfoEvent = (BookInfoEvent) event;
                setBookList(bookInfoEvent.getBookInfos());
                break;
            }
        }
        super.onEvent(event);
    }

    @Override
    public BookViewFlags fillViewFlags(ListFragment fragment, @Nullable BookInfo bookInfo, BookViewFlags flags) {
        flags = super.fillViewFlags(fragment, bookInfo, flags);
        // ShowCycle is added on top of whatever flags the base class set, for every row on this
        // screen.
        flags.set(BookViewFlags.F.ShowCycle);
        return flags;
    }

    @Override
    @StringRes
    protected int getTitleResId() {
        return R.string.title_bookshelf;
    }

    @Override
    @IdRes
    protected int getFragmentContainerResId() {
        return R.id.pager;
    }

    @Override
    protected ViewGroup inflatePopupMenu() {
        ViewGroup menu = (ViewGroup) getLayoutInflater().inflate(R.layout.popup_menu_bookshelf, null);
        // The show-cycles toggle only has an effect on tab 2 when the sort is not by author. That
        // is the only case in which setFragmentTypes reads the setting, so the toggle and its
        // separator are hidden in every other case.
        if (m_sortType == SortType.Author || m_tabLayout.getSelectedTabPosition() != 2) {
            menu.findViewById(R.id.v_separator).setVisibility(View.GONE);
            menu.findViewById(R.id.fc_show_cycles).setVisibility(View.GONE);
        }
        return menu;
    }

    @Override
    protected void onClickControlFlag(String flag) {
        // Only the show-cycles flag needs a rebuild of the fragment types. Other flags are
        // ignored, and the base method is not called.
        if (LibrarySettingsManager.SETTINGS_NAME_SHOW_CYCLES_BOOKSHELF.equals(flag)) {
            setFragmentTypes();
        }
    }

    @Override
    protected void sort() {
        // Sorting here only rebuilds the fragment types, because the author sort swaps the list
        // kinds used by the tabs.
        setFragmentTypes();
    }

    /**
     * Re-sorts every book in m_bookInfos, not only bookInfoChanged. A read book goes only in list
     * 2. A book being read goes in lists 0 and 1. Any other book is removed from all three.
     * Returns true if any list changed.
     */
    @Override
    protected boolean updateFragmentBookLists(BookInfo bookInfoChanged) {
        boolean needRefresh = false;

        for (BookInfo bookInfo : m_bookInfos) {
            if (bookInfo.isRead()) {
                // remove returns true only if the book was present, so needRefresh is set only on
                // a real change. For example, a book that was just finished and sat in lists 0 and
                // 1 causes two true removes plus one add to list 2.
                if (m_arrayBookInfos[0].remove(bookInfo)) {
                    needRefresh = true;
                }
                if (m_arrayBookInfos[1].remove(bookInfo)) {
                    needRefresh = true;
                }
                // The contains check stops the same book from being added to list 2 twice on
                // repeated calls.
                if (!m_arrayBookInfos[2].contains(bookInfo)) {
                    m_arrayBookInfos[2].add(bookInfo);
                    needRefresh = true;
                }
            } else if (BookUtils.isBookReading(bookInfo)) {
                if (!m_arrayBookInfos[0].contains(bookInfo)) {
                    m_arrayBookInfos[0].add(bookInfo);
                    needRefresh = true;
                }
                if (!m_arrayBookInfos[1].contains(bookInfo)) {
                    m_arrayBookInfos[1].add(bookInfo);
                    needRefresh = true;
                }
                if (m_arrayBookInfos[2].remove(bookInfo)) {
                    needRefresh = true;
                }
            } else {
                if (m_arrayBookInfos[0].remove(bookInfo)) {
                    needRefresh = true;
                }
                if (m_arrayBookInfos[1].remove(bookInfo)) {
                    needRefresh = true;
                }
                if (m_arrayBookInfos[2].remove(bookInfo)) {
                    needRefresh = true;
                }
            }
        }

        // Update tab titles.
        m_tabLayout.getTabAt(0).setText(getString(R.string.tab_reading_book,
                m_arrayBookInfos[0].size()));
        // Tab 1 shows the number of cycles rather than a book count. List 1 holds the same reading
        // books as list 0, so their book counts would match.
        m_tabLayout.getTabAt(1).setText(getString(R.string.tab_reading_cycle,
                m_arrayBookInfos[1].getCycleCount()));
        m_tabLayout.getTabAt(2).setText(getString(R.string.tab_read,
                m_arrayBookInfos[2].size()));

        return needRefresh;
    }

    /**
     * Under author sort, tabs 0 and 2 show Author lists, whatever the setting. Under any other
     * sort, tabs 0 and 1 are fixed as Book and Cycle. Tab 2, the read books, shows Cycle when
     * show-cycles is on and Book when it is off.
     */
    private void setFragmentTypes() {
        if (m_sortType == SortType.Author) {
            m_pagerAdapter.setFragmentTypes(new ListFragment.FragmentType[]{
                    ListFragment.FragmentType.Author,
                    ListFragment.FragmentType.Cycle,
                    ListFragment.FragmentType.Author });
        } else {
            LibrarySettingsManager settingsManager = CalronixBookApplication.getInstance().getSettingsManager();
            if ((Boolean) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_SHOW_CYCLES_BOOKSHELF)) {
                m_pagerAdapter.setFragmentTypes(new ListFragment.FragmentType[]{
                        ListFragment.FragmentType.Book,
                        ListFragment.FragmentType.Cycle,
                        ListFragment.FragmentType.Cycle });
            } else {
                m_pagerAdapter.setFragmentTypes(new ListFragment.FragmentType[]{
                        ListFragment.FragmentType.Book,
                        ListFragment.FragmentType.Cycle,
                        ListFragment.FragmentType.Book });
            }
        }
    }
}
