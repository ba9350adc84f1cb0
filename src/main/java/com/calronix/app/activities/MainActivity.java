/*
 * Shows the library as four tabs of books, cycles, series and authors, and acts as the landing
 * point for app commands. On creation it asks DataService to read and to download the books. The
 * resulting BookInfoEvents reach onEvent, which hands the whole list to setBookList, and
 * updateFragmentBookLists then retitles each tab with its count. New marks compare each book
 * against the database version recorded when the library last finished. A new intent reuses this
 * instance and runs its command again.
 */
package com.calronix.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.ViewGroup;

import com.calronix.app.CalronixBookApplication;
import com.calronix.app.R;
import com.calronix.app.services.DataService;
import com.torbetia.alexandrov.library.activities.BookmarksListActivity;
import com.torbetia.alexandrov.library.activities.PromotionActivity;
import com.torbetia.alexandrov.library.activities.TabBooksListActivity;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.events.BookInfoEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;
import com.torbetia.alexandrov.library.utils.BookUtils;

import java.util.HashSet;

/**
 * The library of books, in book, cycle, series and author tabs. It is also where every command
 * lands: command 2 shows the library, any other starts its screen on top of it.
 */
public class MainActivity extends TabBooksListActivity {

    private static final String EXTRA_COMMAND = "command";

    public MainActivity() {
        super(4, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every tab starts with a count of zero until the first list arrives. The tab order must
        // match the fragment types below, since updateFragmentBookLists retitles the tabs by index
        // 0 to 3.
        m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_library_books, 0)));
        m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_library_cycles, 0)));
        m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_library_series, 0)));
        m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_library_authors, 0)));
        m_pagerAdapter.setFragmentTypes(new ListFragment.FragmentType[]{
                ListFragment.FragmentType.Book,
                ListFragment.FragmentType.Cycle,
                ListFragment.FragmentType.Series,
                ListFragment.FragmentType.Author });

        // The Book page is shown first, matching tab 0.
        showListFragment(ListFragment.FragmentType.Book);

        // Both tasks are sent right away. The library shows what is stored while the download
        // runs, and each result arrives separately through onEvent.
        startDataTask(DataTaskData.TaskType.ReadBooks);
        startDataTask(DataTaskData.TaskType.DownloadBooks);

        // The bundle is null only on a fresh start. On a recreation such as a rotation, the
        // command is not run again and the last book does not reopen over the library.
        if (savedInstanceState == null) {
            // An intent without the extra falls to COMMAND_LIBRARY, which runCommand leaves on
            // this screen.
            runCommand(getIntent().getIntExtra(EXTRA_COMMAND, COMMAND_LIBRARY));
            openLastBook();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getStartIntent sets CLEAR_TOP and SINGLE_TOP, so a running library gets later commands
        // here rather than as a new instance.
        runCommand(intent.getIntExtra(EXTRA_COMMAND, COMMAND_LIBRARY));
    }

    /**
     * Back in front, the books are read anew, as another screen may have changed them.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        startDataTask(DataTaskData.TaskType.ReadBooks);
    }

    /**
     * Each call sends one task in its own intent; the service answers through onEvent.
     */
    private void startDataTask(DataTaskData.TaskType taskType) {
        Intent intent = new Intent(this, DataService.class);
        intent.putExtra(DataService.INTENT_DATA_TASK_DATA, new DataTaskData(taskType));
        startService(intent);
    }

    @Override
    protected void onPause() {
        // Closing the library records the current books as shown, which clears their New marks.
        if (isFinishing()) {
            LibrarySettingsManager settingsManager = CalronixBookApplication.getInstance().getSettingsManager();
            // The marks are cleared only when finishing, not on every pause, so opening a book or
            // another screen keeps them. The stored value is read back as an Integer.
            settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_SHOWN_BOOKS, ((Integer) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_BOOKS)).intValue());
            settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_NEW_BOOKS, false);
        }
        super.onPause();
    }

    private void runCommand(int command) {
        // The command is saved before it is dispatched, including the library command and unknown
        // values.
        getLibrarySettingsManager().set(LibrarySettingsManager.SETTINGS_NAME_PREVIOUS_COMMAND, command);
        Class<?> screen;
        switch (command) {
            case COMMAND_FANFICS:
                screen = FanficsActivity.class;
                break;
            case COMMAND_BOOKSHELF:
                screen = BookshelfActivity.class;
                break;
            case COMMAND_BOOKMARKS:
                screen = BookmarksListActivity.class;
                break;
            case COMMAND_FAQ:
                screen = FaqActivity.class;
                break;
            case COMMAND_PROMOTION:
                screen = PromotionActivity.class;
                break;
            // The library command and any unknown value start nothing, so the library itself stays
            // in front.
            default:
                return;
        }
        // The screen opens on top of the library, so going back returns here.
        startActivity(new Intent(this, screen));
    }

    /**
     * With open_last_book set, the last opened book opens at once when it is downloaded.
     */
    private void openLastBook() {
        LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        String bookId = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_LAST_OPENED_BOOK);
        if ((Boolean) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_OPEN_LAST_BOOK) && bookId != null) {
            BookInfo bookInfo = new BookInfo();
            bookInfo.setId(bookId);
            // A BookInfo holding only the id serves as the lookup key. The result is null when no
            // record is stored, and both that case and a book not downloaded leave the library as
            // it is.
            bookInfo = new BookInfoDbHelper().get(bookInfo);
            if (bookInfo != null && BookUtils.isBookDownloaded(bookInfo)) {
                // This opens the reader exactly as a tap on the book would.
                onBookSelected(bookInfo);
            }
        }
    }

    @Override
    public void onEvent(Event event) {
        switch (event.getTaskType()) {
            case ReadBooks:
            // Both tasks deliver a BookInfoEvent with the whole list, so either one replaces what
            // is shown. Other events pass straight to super.
            case DownloadBooks: {
                BookInfoEvent bookInfoEvent = (BookInfoEvent) event;
                setBookList(bookInfoEvent.getBookInfos());
                break;
            }
        }
        super.onEvent(event);
    }

    /**
     * Tab titles count the books, cycles, series and authors shown.
     */
    @Override
    protected boolean updateFragmentBookLists(BookInfo bookInfoChanged) {
        boolean changed = super.updateFragmentBookLists(bookInfoChanged);
        // Slot 0 is read as the full list for the books tab. Its size titles tab 0, and the series
        // and authors are counted from it.
        BookInfoArray bookInfos = m_arrayBookInfos[0];
        HashSet<String> series = new HashSet<>();
        HashSet<String> authors = new HashSet<>();
        // Sets drop duplicates, and empty series are skipped. Example: books with (series X,
        // authors "A, B"), (X, "B") and ("", "C") give 1 series and 3 authors, because "A, B"
        // splits on the comma and trims to A and B.
        for (BookInfo bookInfo : bookInfos) {
            if (!bookInfo.series.isEmpty()) {
                series.add(bookInfo.series);
            }
            for (String author : bookInfo.authors.split(",")) {
                authors.add(author.trim());
            }
        }
        m_tabLayout.getTabAt(0).setText(getString(R.string.tab_library_books, bookInfos.size()));
        m_tabLayout.getTabAt(1).setText(getString(R.string.tab_library_cycles, bookInfos.getCycleCount()));
        m_tabLayout.getTabAt(2).setText(getString(R.string.tab_library_series, series.size()));
        m_tabLayout.getTabAt(3).setText(getString(R.string.tab_library_authors, authors.size()));
        return changed;
    }

    @Override
    public BookViewFlags fillViewFlags(ListFragment fragment, @Nullable BookInfo bookInfo, BookViewFlags flags) {
        // super clears the flags and lets the fragment fill them, so these flags come on top.
        flags = super.fillViewFlags(fragment, bookInfo, flags);
        // A book counts as new against the database version recorded in onPause when the library
        // last finished.
        if (bookInfo != null
                && BookUtils.isBookNew(bookInfo, (Integer) CalronixBookApplication.getInstance().getSettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_SHOWN_BOOKS))) {
            flags.set(BookViewFlags.F.New);
        }
        // MarkRead is set on every row, including a null bookInfo.
        flags.set(BookViewFlags.F.MarkRead);
        return flags;
    }

    @Override
    @StringRes
    protected int getTitleResId() {
        return R.string.title_library;
    }

    @Override
    @IdRes
    protected int getFragmentContainerResId() {
        return R.id.pager;
    }

    @Override
    protected ViewGroup inflatePopupMenu() {
        // With no parent given, the popup's root view is returned as it is. The sort choices and
        // flag controls inside it are found by id and tag.
        return (ViewGroup) getLayoutInflater().inflate(R.layout.popup_menu_library, null);
    }

    public static Intent getStartIntent(Context context, int command) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_COMMAND, command);
        // Together these flags bring an existing library to the top, closing the screens above it,
        // and deliver the intent to onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
