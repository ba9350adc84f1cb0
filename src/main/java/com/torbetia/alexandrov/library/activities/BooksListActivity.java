/*
 * Runs the shared flow of a book-list screen over fragments that a subclass creates and feeds.
 * setBookList merges a new list into the held books. The subclass's updateFragmentBookLists then
 * splits them, and each fragment reads its part through getFragmentBookList. Sorting, searching
 * and flag changes reach every fragment through enumerateFragments, and fragments read the state
 * back through the getters. A book opened in the reader is remembered and reloaded from the
 * database on return, and changes from the book menu are saved and reloaded the same way.
 */
package com.torbetia.alexandrov.library.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.content.SortType;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.fragments.book.AuthorListFragmentV0;
import com.torbetia.alexandrov.library.fragments.book.CycleListFragmentV0;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.fragments.book.SeriesListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;
import com.torbetia.alexandrov.library.utils.BookUtils;

import java.util.EnumMap;

/**
 * A screen of book lists, one list fragment per page. It holds the whole book list, which the
 * subclass splits into the fragments' lists, the sort choice with a direction per fragment type,
 * the search, and the title bar's popup with the sort choices and the flag controls. A flag
 * control is a CompoundButton whose tag is the key of its boolean setting.
 */
public abstract class BooksListActivity extends SidePanelTitlebarWallpaperActivity implements ListFragment.IBookListListener {

    /**
     * Used to apply one action to every fragment the subclass holds.
     */
    protected interface IFragmentEnumerator {
        void enumerate(ListFragment fragment);
    }

    /**
     * Menu item ids that onBookMenuItem switches on.
     */
    private static final int MENU_MARK_READ = 1;
    private static final int MENU_DELETE = 2;
    private static final int MENU_AUTHOR = 3;

    /**
     * The whole list, replaced on every setBookList. The subclass splits it into the fragment
     * lists.
     */
    protected BookInfoArray m_bookInfos = new BookInfoArray();
    protected SortType m_sortType = SortType.Title;

    /**
     * A fragment type without an entry sorts ascending.
     */
    private EnumMap<ListFragment.FragmentType, Boolean> m_sortAsc = new EnumMap<>(ListFragment.FragmentType.class);
    private BookInfoSearchTask.SearchType m_searchType = BookInfoSearchTask.SearchType.no;
    private String m_searchText = "";
    private EditText m_etSearch;
    /**
     * Set while searchAuthor writes the field, so the text watcher does not start a Text search on
     * top of the author search.
     */
    private boolean m_settingSearchText = false;
    /**
     * The book handed to the reader, reloaded when the reader returns.
     */
    private BookInfo m_openedBook = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books_list);
        setTitlebarTitle(getTitleResId());
        setTitlebarMenu(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v);
            }
        });

        m_etSearch = (EditText) findViewById(R.id.et_search);
        m_etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit searches again, and an emptied field turns searching off through
                // search.
                if (!m_settingSearchText) {
                    search(BookInfoSearchTask.SearchType.Text, s.toString());
                }
            }
        });
    }

    // <editor-fold defaultstate="collapsed" desc="Lists">

    /**
     * Takes the whole list and hands each fragment its part. A book already held keeps its object,
     * which takes the new state, so the lists and the fragments act on one set of books.
     */
    public void setBookList(BookInfoArray bookInfos) {
        // Example: the held list has book object o1 and the new list has an equal o2 at position
        // 3. o1 takes o2's values and replaces o2 there, so the fragments still hold o1 and see
        // the new state. Held books missing from the new list drop out.
        for (int cnt = 0; cnt < bookInfos.size(); cnt++) {
            int index = m_bookInfos.indexOf(bookInfos.get(cnt));
            if (index >= 0) {
                m_bookInfos.get(index).copyParams(bookInfos.get(cnt));
                bookInfos.set(cnt, m_bookInfos.get(index));
            }
        }
        // The passed list itself becomes the held list, with its entries already swapped in place.
        m_bookInfos = bookInfos;
        // null means no single changed book, so every list is split again before each fragment
        // gets its part.
        updateFragmentBookLists(null);
        refreshFragments();
    }

    private void refreshFragments() {
        enumerateFragments(new IFragmentEnumerator() {
            @Override
            public void enumerate(ListFragment fragment) {
                fragment.setBookList(getFragmentBookList(fragment.getNumber()));
            }
        });
    }

    /**
     * Reloads the book from the database after it changed elsewhere and shows it anew.
     */
    protected void refreshBook(final BookInfo bookInfo) {
        // With no stored record, the object keeps the state it has in memory.
        BookInfo stored = new BookInfoDbHelper().get(bookInfo);
        if (stored != null) {
            bookInfo.copyParams(stored);
        }
        // When a list changed, for example a book moved lists after deletion, the lists are handed
        // out again. Otherwise only that book's row is refreshed in each fragment.
        if (updateFragmentBookLists(bookInfo)) {
            refreshFragments();
        } else {
            enumerateFragments(new IFragmentEnumerator() {
                @Override
                public void enumerate(ListFragment fragment) {
                    fragment.refreshBook(bookInfo);
                }
            });
        }
    }

    @Override
    public void onFragmentCreated(BaseFragment fragment) {
        if (fragment instanceof ListFragment) {
            ListFragment listFragment = (ListFragment) fragment;
            // A fragment created after the list arrived, such as a page built later, gets its part
            // here by its number.
            listFragment.setBookList(getFragmentBookList(listFragment.getNumber()));
        }
    }

    /**
     * Returns true when any fragment list changed.
     */
    protected abstract boolean updateFragmentBookLists(BookInfo changed);

    protected abstract BookInfoArray getFragmentBookList(int fragmentPos);

    protected abstract void showListFragment(ListFragment.FragmentType fragmentType);

    protected abstract ListFragment getListFragment();

    protected abstract void enumerateFragments(IFragmentEnumerator enumerator);

    @IdRes
    protected abstract int getFragmentContainerResId();

    @StringRes
    protected abstract int getTitleResId();

    protected abstract ViewGroup inflatePopupMenu();

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Sort and flags">

    public boolean isSortAsc(ListFragment.FragmentType fragmentType) {
        Boolean asc = m_sortAsc.get(fragmentType);
        return asc == null || asc;
    }

    public SortType getSortType() {
        return m_sortType;
    }

    /**
     * Called after the sort choice changed, before the fragments sort.
     */
    protected void sort() {
    }

    /**
     * Called after a flag control changed its setting, before the lists are filled again.
     */
    protected void onClickControlFlag(String flag) {
    }

    /**
     * A sort choice sorts by its type; choosing the current one again reverses the current list.
     */
    protected void setSortType(SortType sortType) {
        // Example: sorted by Title, picking Title again flips only the current fragment type's
        // direction, and other types keep theirs. Picking Date changes the type for all fragments,
        // runs the sort hook and leaves the directions alone. Either way every fragment sorts
        // again.
        if (sortType == m_sortType) {
            ListFragment.FragmentType fragmentType = getFragmentType(getListFragment());
            m_sortAsc.put(fragmentType, !isSortAsc(fragmentType));
        } else {
            m_sortType = sortType;
            sort();
        }
        enumerateFragments(new IFragmentEnumerator() {
            @Override
            public void enumerate(ListFragment fragment) {
                fragment.sort();
            }
        });
    }

    private static ListFragment.FragmentType getFragmentType(ListFragment fragment) {
        // Any other fragment class counts as Book.
        if (fragment instanceof AuthorListFragmentV0) {
            return ListFragment.FragmentType.Author;
        } else if (fragment instanceof CycleListFragmentV0) {
            return ListFragment.FragmentType.Cycle;
        } else if (fragment instanceof SeriesListFragment) {
            return ListFragment.FragmentType.Series;
        }
        return ListFragment.FragmentType.Book;
    }

    private void showPopupMenu(View anchor) {
        // A fresh popup is inflated each time, so the selected states follow the current sort and
        // settings.
        ViewGroup menu = inflatePopupMenu();
        final PopupWindow popupWindow = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        bindSortChoice(menu, popupWindow, R.id.sort_date, SortType.Date);
        bindSortChoice(menu, popupWindow, R.id.sort_title, SortType.Title);
        bindSortChoice(menu, popupWindow, R.id.sort_author, SortType.Author);
        bindFlagControls(menu);
        // Gravity.END aligns the popup with the anchor's end edge.
        popupWindow.showAsDropDown(anchor, 0, 0, Gravity.END);
    }

    private void bindSortChoice(ViewGroup menu, final PopupWindow popupWindow, int viewId, final SortType sortType) {
        View choice = menu.findViewById(viewId);
        // A popup layout without this choice leaves it out.
        if (choice != null) {
            choice.setSelected(sortType == m_sortType);
            choice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes before the lists sort again.
                    popupWindow.dismiss();
                    setSortType(sortType);
                }
            });
        }
    }

    private void bindFlagControls(ViewGroup group) {
        final LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        // The walk descends into nested groups, so a flag control may sit at any depth.
        for (int cnt = 0; cnt < group.getChildCount(); cnt++) {
            View child = group.getChildAt(cnt);
            if (child instanceof CompoundButton && child.getTag() instanceof String) {
                final String key = (String) child.getTag();
                ((CompoundButton) child).setChecked(settingsManager.get(key, false));
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A CompoundButton toggles before its click listener runs, so isChecked is
                        // already the new value.
                        settingsManager.set(key, ((CompoundButton) v).isChecked());
                        onClickControlFlag(key);
                        // Passing the held list again splits it under the new setting. Its entries
                        // match themselves, so no values change.
                        setBookList(m_bookInfos);
                    }
                });
            } else if (child instanceof ViewGroup) {
                bindFlagControls((ViewGroup) child);
            }
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Search">

    public BookInfoSearchTask.SearchType getSearchType() {
        return m_searchType;
    }

    public String getSearchText() {
        return m_searchText;
    }

    protected void search(BookInfoSearchTask.SearchType searchType, String searchText) {
        // Empty text turns searching off whatever type was asked. Example: search(Author, "")
        // leaves the type as no.
        m_searchText = searchText != null ? searchText : "";
        m_searchType = m_searchText.isEmpty() ? BookInfoSearchTask.SearchType.no : searchType;
        // Each fragment reads the type and text back through getSearchType and getSearchText.
        enumerateFragments(new IFragmentEnumerator() {
            @Override
            public void enumerate(ListFragment fragment) {
                fragment.search();
            }
        });
    }

    /**
     * The books of the book's authors; the authors stand in the search field.
     */
    protected void searchAuthor(BookInfo bookInfo) {
        m_settingSearchText = true;
        // setText calls the watcher at once, which is why the guard is set around it.
        m_etSearch.setText(bookInfo.authors);
        m_settingSearchText = false;
        search(BookInfoSearchTask.SearchType.Author, bookInfo.authors);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Books">

    @Override
    public BookViewFlags fillViewFlags(ListFragment fragment, @Nullable BookInfo bookInfo, BookViewFlags flags) {
        // The flags object is reused from row to row, so it is cleared before the fragment fills
        // it.
        flags.clear();
        return fragment.fillViewFlags(bookInfo, flags);
    }

    @Override
    public void onBookSelected(BookInfo bookInfo) {
        // Remembered so onActivityResult can reload the book once the reader returns.
        m_openedBook = bookInfo;
        startActivityForResult(BookReadActivity.getStartIntent(this, bookInfo), BookReadActivity.REQUEST_CODE);
    }

    /**
     * Back from the reader the book is shown as it is now, and the command the reader handed back
     * runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BookReadActivity.REQUEST_CODE) {
            if (m_openedBook != null) {
                refreshBook(m_openedBook);
            }
            // The command runs only on an OK result that carries the extra, and the -1 default is
            // never used because of the hasExtra check.
            if (resultCode == RESULT_OK && data != null && data.hasExtra("command")) {
                LibraryApplication.getInstance().startCommandActivity(this, data.getIntExtra("command", -1));
            }
        }
    }

    @Override
    public void onBookMenuOpen(View btnMenu, final BookInfo bookInfo) {
        PopupMenu popupMenu = new PopupMenu(this, btnMenu);
        // Mark read and delete are offered only where they apply; the author search is always
        // offered.
        if (!bookInfo.isRead()) {
            popupMenu.getMenu().add(0, MENU_MARK_READ, 0, R.string.book_menu_mark_read);
        }
        if (BookUtils.isBookDownloaded(bookInfo)) {
            popupMenu.getMenu().add(0, MENU_DELETE, 0, R.string.book_menu_delete);
        }
        popupMenu.getMenu().add(0, MENU_AUTHOR, 0, R.string.book_menu_author);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onBookMenuItem(item.getItemId(), bookInfo);
                return true;
            }
        });
        popupMenu.show();
    }

    protected void onBookMenuItem(int itemId, BookInfo bookInfo) {
        switch (itemId) {
            case MENU_MARK_READ:
                bookInfo.setRead();
                // The change is saved first, because refreshBook copies the stored record over the
                // object and would otherwise undo it.
                new BookInfoDbHelper().set(bookInfo);
                refreshBook(bookInfo);
                break;
            case MENU_DELETE:
                BookUtils.deleteBook(bookInfo);
                // The reload shows the book without its download, which may move it between lists.
                refreshBook(bookInfo);
                break;
            case MENU_AUTHOR:
                searchAuthor(bookInfo);
                break;
        }
    }

    // </editor-fold>
}
