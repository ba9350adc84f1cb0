/*
 * Lists fanfics in three fixed tabs of books, cycles and authors, and marks fanfics added since
 * the user last left the screen as new. On create it starts two data tasks: one reads the stored
 * fanfics and one downloads fanfics. Each result reaches onEvent and its list goes to setBookList.
 * When the screen finishes, the current fanfic database version is saved as the shown version.
 * That version is what fillViewFlags compares against to decide which rows get the New flag.
 */
package com.calronix.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.ViewGroup;

import com.calronix.app.CalronixBookApplication;
import com.calronix.app.R;
import com.calronix.app.services.DataService;
import com.torbetia.alexandrov.library.activities.TabBooksListActivity;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.events.BookInfoEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;
import com.torbetia.alexandrov.library.utils.BookUtils;

public class FanficsActivity extends TabBooksListActivity {

    public FanficsActivity() {
        super(3, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_books)));
        m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_cycles)));
        m_tabLayout.addTab(m_tabLayout.newTab().setText(getString(R.string.tab_authors)));
        // Unlike the bookshelf, the fragment types here are set once and never change with sort or
        // settings.
        m_pagerAdapter.setFragmentTypes(new ListFragment.FragmentType[]{
                ListFragment.FragmentType.Book,
                ListFragment.FragmentType.Cycle,
                ListFragment.FragmentType.Author });

        showListFragment(ListFragment.FragmentType.Book);

        // Read the fanfics.
        Intent readFanficsIntent = new Intent(this, DataService.class);
        // The read task and the download task are both started here. Whichever result reaches
        // onEvent later is the one passed to setBookList last.
        readFanficsIntent.putExtra(DataService.INTENT_DATA_TASK_DATA, new DataTaskData(DataTaskData.TaskType.ReadFanfics));
        startService(readFanficsIntent);

        // Download the fanfics.
        Intent fanficsIntent = new Intent(this, DataService.class);
        fanficsIntent.putExtra(DataService.INTENT_DATA_TASK_DATA, new DataTaskData(DataTaskData.TaskType.DownloadFanfics));
        startService(fanficsIntent);
    }

    @Override
    protected void onPause() {
        // The shown version is updated only when the screen is really finishing, not on every
        // pause. Books stay marked as new while the user moves to another screen and comes back.
        if (isFinishing()) {
            LibrarySettingsManager settingsManager = CalronixBookApplication.getInstance().getSettingsManager();
            settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_SHOWN_FANFICS, ((Integer) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_FANFICS)).intValue());
            settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_NEW_FANFICS, false);
        }
        super.onPause();
    }

    @Override
    public void onEvent(Event event) {
        switch (event.getTaskType()) {
            case DownloadFanfics:
            case ReadFanfics: {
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
        // A null bookInfo never gets the New flag. BookUtils.isBookNew compares the book against
        // the fanfic database version saved by onPause.
        if (bookInfo != null
                && BookUtils.isBookNew(bookInfo, (Integer) CalronixBookApplication.getInstance().getSettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_SHOWN_FANFICS))) {
            flags.set(BookViewFlags.F.New);
        }
        // MarkRead is set for every row, including one with a null bookInfo.
        flags.set(BookViewFlags.F.MarkRead);
        return flags;
    }

    @Override
    @StringRes
    protected int getTitleResId() {
        return R.string.title_fanfics;
    }

    @Override
    @IdRes
    protected int getFragmentContainerResId() {
        return R.id.pager;
    }

    @Override
    protected ViewGroup inflatePopupMenu() {
        return (ViewGroup) getLayoutInflater().inflate(R.layout.popup_menu_fanfics, null);
    }
}
