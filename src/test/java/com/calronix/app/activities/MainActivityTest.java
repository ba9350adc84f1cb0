/*
 * Drives the library screen over the synced data: its four tabs with their counts and order,
 * sorting, search, group rows, hiding and marking read, downloads, the reader round trip and the
 * side panel. open starts the screen with the start screen's intent and waits until the book tab
 * shows all five books and the services are idle; tests call it first, or again after changing
 * stored state. Sort and flag changes go through the title bar popup, and book actions go through
 * each card's menu. Results are read back as shown text in layout order.
 */
package com.calronix.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;

import com.calronix.app.R;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.activities.BookmarksListActivity;
import com.torbetia.alexandrov.library.activities.PromotionActivity;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs with a screen configuration of 1024 by 2048 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h2048dp")
public class MainActivityTest extends ListScreenTestBase {
    /**
     * The five titles in the book tab's starting order, which is ascending by title; BY_DATE holds
     * the order the date sort gives.
     */
    private static final List<String> BY_TITLE = Arrays.asList("Quiet Harbour", "Salt and Iron", "Salt and Storm", "The Northern Gate", "The Northern Road");
    private static final List<String> BY_DATE = Arrays.asList("The Northern Road", "The Northern Gate", "Salt and Iron", "Salt and Storm", "Quiet Harbour");

    private ActivityController<MainActivity> m_controller;
    private MainActivity m_main;

    private void open() throws Exception {
        m_controller = start(MainActivity.class, m_libraryIntent);
        m_main = m_controller.get();
        // Both the read and the download of the books have reached the screen.
        until(() -> tabs(m_main).get(0).equals("Books (5)") && app.servicesIdle());
    }

    private List<String> titles() {
        // The text of every shown title on the book tab, in layout order.
        return texts(page(m_main, 0), R.id.tv_title);
    }

    private void sortBy(int choice) throws Exception {
        // Picking the sort already in use reverses its direction, as
        // sortChoicesReorderBooksBothWays shows.
        popup(m_main).findViewById(choice).performClick();
        idle();
    }

    private void toggle(String flag) throws Exception {
        // The popup's flag entries are found by tag rather than by id, and one click flips the
        // flag.
        popup(m_main).findViewWithTag(flag).performClick();
        idle();
    }

    @Test
    public void listsBooksInFourTabsWithNewMarks() throws Exception {
        open();
        // Tab labels carry their counts. Every book card has the new mark, since nothing has been
        // recorded as shown yet.
        assertEquals(Arrays.asList("Books (5)", "Cycles (2)", "Series (1)", "Authors (3)"), tabs(m_main));
        assertEquals(BY_TITLE, titles());
        assertEquals(5, shown(page(m_main, 0), R.id.iv_new).size());
        assertEquals(Arrays.asList("Northern Chronicles", "Quiet Harbour", "Sea Trilogy"), texts(page(m_main, 1), R.id.tv_name));
        assertEquals(Arrays.asList("Salt and Iron", "Salt and Storm", "Wanderers"), texts(page(m_main, 2), R.id.tv_name));
        assertEquals(Arrays.asList("Anna Volkova", "Ivan Petrov", "Oleg Smirnov"), texts(page(m_main, 3), R.id.tv_name));
    }

    @Test
    public void sortChoicesReorderBooksBothWays() throws Exception {
        open();
        sortBy(R.id.sort_title);
        // The list starts sorted by title, so the first title pick flips it to descending and the
        // second flips it back. The first date pick switches to BY_DATE's order, and repeating it
        // reverses that order.
        assertEquals(reversed(BY_TITLE), titles());
        sortBy(R.id.sort_title);
        assertEquals(BY_TITLE, titles());
        sortBy(R.id.sort_date);
        assertEquals(BY_DATE, titles());
        sortBy(R.id.sort_date);
        assertEquals(reversed(BY_DATE), titles());
    }

    @Test
    public void sortDirectionIsKeptPerFragmentType() throws Exception {
        open();
        sortBy(R.id.sort_title);
        // Reversing the book tab leaves the cycle tab in its ascending order.
        assertEquals(Arrays.asList("Northern Chronicles", "Quiet Harbour", "Sea Trilogy"), texts(page(m_main, 1), R.id.tv_name));
        ((TabLayout) m_main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        // With the cycle tab selected, the same pick reverses only the cycles. Books stay
        // reversed, and the author tab keeps its own ascending order.
        sortBy(R.id.sort_title);
        assertEquals(Arrays.asList("Sea Trilogy", "Quiet Harbour", "Northern Chronicles"), texts(page(m_main, 1), R.id.tv_name));
        assertEquals(reversed(BY_TITLE), titles());
        assertEquals(Arrays.asList("Anna Volkova", "Ivan Petrov", "Oleg Smirnov"), texts(page(m_main, 3), R.id.tv_name));
    }

    @Test
    public void searchNarrowsListAndEmptySearchRestoresIt() throws Exception {
        open();
        // The author action fills the search field with the book's author and narrows the list to
        // that author's one book.
        choose(bookMenu(item(page(m_main, 0), R.id.tv_title, "Quiet Harbour")), "Books of this author");
        until(() -> titles().size() == 1);
        EditText search = m_main.findViewById(R.id.et_search);
        assertEquals("Oleg Smirnov", search.getText().toString());
        assertEquals(Arrays.asList("Quiet Harbour"), titles());

        search.setText("northern");
        // "northern" matches two titles regardless of case, and the author tab narrows to the one
        // author of both.
        until(() -> titles().size() == 2);
        assertEquals(Arrays.asList("The Northern Gate", "The Northern Road"), titles());
        assertEquals(Arrays.asList("Ivan Petrov"), texts(page(m_main, 3), R.id.tv_name));
        // A word that is all spaces or marks matches nothing.
        search.setText(" gate  !");
        until(() -> titles().size() == 1);
        assertEquals(Arrays.asList("The Northern Gate"), titles());

        search.setText("");
        // Clearing the search brings back all five books in title order.
        until(() -> titles().size() == 5);
        assertEquals(BY_TITLE, titles());
    }

    @Test
    public void recreatedScreenFillsItsRestoredPages() throws Exception {
        open();
        // recreate destroys and rebuilds the activity, so the reference must be read again. The
        // rebuilt fragments must still fill their pages, the author tab included.
        m_controller.recreate();
        m_main = m_controller.get();
        until(() -> titles().size() == 5);
        assertEquals(Arrays.asList("Anna Volkova", "Ivan Petrov", "Oleg Smirnov"), texts(page(m_main, 3), R.id.tv_name));
    }

    @Test
    public void groupTabsOpenToTheirBooks() throws Exception {
        open();
        assertGroup(1, "Sea Trilogy", "Salt and Iron", "Salt and Storm");
        assertGroup(2, "Wanderers", "Quiet Harbour", "The Northern Road", "The Northern Gate");
        assertGroup(3, "Ivan Petrov", "Salt and Storm", "The Northern Gate", "The Northern Road");
    }

    private void assertGroup(int tab, String group, String... books) throws Exception {
        // Clicking a group row replaces the page's content with that group's books, which are read
        // back as titles on the same page.
        item(page(m_main, tab), R.id.tv_name, group).performClick();
        idle();
        assertEquals(Arrays.asList(books), texts(page(m_main, tab), R.id.tv_title));
    }

    @Test
    public void hidingReadBooksAndShowingCyclesChangeWhatIsShown() throws Exception {
        // Before the screen opens, book5 is stored as read and book3 as downloaded.
        markRead("book5");
        download("book3");
        open();
        choose(bookMenu(item(page(m_main, 0), R.id.tv_title, "The Northern Gate")), "Mark as read");
        // With The Northern Gate also read, hiding leaves two books and drops one author. Read
        // books and downloaded ones both leave the list; Salt and Iron is book3.
        toggle("hide_read_books");
        assertEquals(Arrays.asList("Books (2)", "Cycles (2)", "Series (1)", "Authors (2)"), tabs(m_main));
        assertEquals(Arrays.asList("Salt and Storm", "The Northern Road"), titles());
        choose(bookMenu(item(page(m_main, 0), R.id.tv_title, "Salt and Storm")), "Mark as read");
        assertEquals(Arrays.asList("The Northern Road"), titles());
        // A book read on another screen leaves the list when the library comes back to the front.
        m_controller.pause().stop();
        // The download made while the screen is stopped is seen after the restart, and it empties
        // the list.
        download("book1");
        m_controller.restart().resume();
        until(() -> titles().isEmpty());
        toggle("hide_read_books");
        // Showing read books again brings back all five in title order.
        assertEquals(BY_TITLE, titles());

        item(page(m_main, 2), R.id.tv_name, "Wanderers").performClick();
        idle();
        // The Wanderers series shows a cycle number on each of its three books. After
        // show_cycles_library is toggled, the group is reopened and shows none.
        assertEquals(3, shown(page(m_main, 2), R.id.tv_number_in_cycle).size());
        toggle("show_cycles_library");
        item(page(m_main, 2), R.id.tv_name, "Wanderers").performClick();
        idle();
        assertEquals(0, shown(page(m_main, 2), R.id.tv_number_in_cycle).size());
    }

    @Test
    public void viewFlagsStartFreshForEachBook() throws Exception {
        open();
        // Recording version 1 as shown means book1 is no longer new for fillViewFlags.
        settings().set("db_version_shown_books", 1);
        BookViewFlags flags = new BookViewFlags();
        flags.set(BookViewFlags.F.New);
        flags.set(BookViewFlags.F.ShowCycleNumber);
        // The flags passed in carry New and ShowCycleNumber, but fillViewFlags rebuilds them for
        // the book: on the book tab both come back cleared and MarkRead is set.
        flags = m_main.fillViewFlags(fragment(m_main, 0), book("book1"), flags);
        assertFalse(flags.is(BookViewFlags.F.New));
        assertFalse(flags.is(BookViewFlags.F.ShowCycleNumber));
        assertTrue(flags.is(BookViewFlags.F.MarkRead));
        // On the cycle tab the same book gets ShowCycleNumber.
        assertTrue(m_main.fillViewFlags(fragment(m_main, 1), book("book1"), flags).is(BookViewFlags.F.ShowCycleNumber));
    }

    @Test
    public void bookOpensInReaderAndReturnRunsItsCommand() throws Exception {
        open();
        item(page(m_main, 0), R.id.tv_title, "Salt and Iron").performClick();
        // Clicking a card starts the reader for a result, with the reader's request code and the
        // book under "book_info".
        ShadowActivity.IntentForResult reader = shadowOf(m_main).getNextStartedActivityForResult();
        assertEquals(BookReadActivity.class.getName(), reader.intent.getComponent().getClassName());
        assertEquals(BookReadActivity.REQUEST_CODE, reader.requestCode);
        assertEquals("book3", reader.intent.<BookInfo>getParcelableExtra("book_info").getId());

        download("book3");
        // Delivers the reader's OK result with the bookshelf command; book3 has been downloaded in
        // the meantime.
        shadowOf(m_main).receiveResult(reader.intent, Activity.RESULT_OK, new Intent().putExtra("command", MainActivity.COMMAND_BOOKSHELF));
        idle();
        // The refreshed card now shows the progress view of a downloaded book.
        assertTrue(item(page(m_main, 0), R.id.tv_title, "Salt and Iron").findViewById(R.id.v_progress).isShown());
        // The command comes back as an intent that starts this same screen. Handing it over
        // through newIntent makes the screen open the bookshelf.
        Intent command = shadowOf(m_main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), command.getComponent().getClassName());
        m_controller.newIntent(command);
        assertEquals(BookshelfActivity.class.getName(), shadowOf(m_main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bookMenuMarksReadAndDeletesDownload() throws Exception {
        BookInfo downloaded = download("book3");
        open();
        View card = item(page(m_main, 0), R.id.tv_title, "Salt and Iron");
        // A downloaded, unread book offers three actions, and its card shows the progress view.
        assertEquals(Arrays.asList("Mark as read", "Delete the download", "Books of this author"), items(bookMenu(card)));
        assertTrue(card.findViewById(R.id.v_progress).isShown());
        choose(bookMenu(card), "Delete the download");
        // Deleting clears the stored text file name and removes the file itself.
        assertNull(book("book3").fileText);
        assertFalse(FileManager.getInstance().getFile(downloaded.fileText).exists());
        // The card is looked up again after each action, because the list rebinds its views.
        card = item(page(m_main, 0), R.id.tv_title, "Salt and Iron");
        assertFalse(card.findViewById(R.id.v_progress).isShown());
        // Without a download, the delete action is no longer offered.
        assertEquals(Arrays.asList("Mark as read", "Books of this author"), items(bookMenu(card)));

        choose(bookMenu(card), "Mark as read");
        assertTrue(book("book3").isRead());
        card = item(page(m_main, 0), R.id.tv_title, "Salt and Iron");
        // Once the book is read, its card shows the read mark and only the author action remains.
        assertTrue(card.findViewById(R.id.iv_read).isShown());
        assertEquals(Arrays.asList("Books of this author"), items(bookMenu(card)));
    }

    @Test
    public void closingRecordsBooksAsShown() throws Exception {
        open();
        // Closing the screen records the books version as shown and clears new_books.
        close(m_controller);
        assertEquals(1, (int) settings().get("db_version_shown_books"));
        assertFalse(settings().get("new_books", true));
        open();
        assertEquals(BY_TITLE, titles());
        // When reopened, the same books show without new marks.
        assertEquals(0, shown(page(m_main, 0), R.id.iv_new).size());
    }

    @Test
    public void lastBookOpensAtStartOnlyWhenDownloaded() throws Exception {
        settings().set("open_last_book", true);
        settings().set("last_opened_book", "book3");
        open();
        // With last-book opening turned on but book3 not downloaded, nothing is started.
        assertNull(shadowOf(m_main).getNextStartedActivity());
        download("book3");
        // A second screen, opened after book3 is downloaded, starts the reader for book3.
        open();
        assertEquals("book3", shadowOf(m_main).getNextStartedActivity().<BookInfo>getParcelableExtra("book_info").getId());
    }

    @Test
    public void sidePanelMovesBetweenScreens() throws Exception {
        open();
        // The library entry starts no other screen; every other entry names the screen it starts.
        assertScreen(R.id.tv_side_library, MainActivity.COMMAND_LIBRARY, null);
        assertScreen(R.id.tv_side_fanfics, MainActivity.COMMAND_FANFICS, FanficsActivity.class);
        assertScreen(R.id.tv_side_bookshelf, MainActivity.COMMAND_BOOKSHELF, BookshelfActivity.class);
        assertScreen(R.id.tv_side_bookmarks, MainActivity.COMMAND_BOOKMARKS, BookmarksListActivity.class);
        assertScreen(R.id.tv_side_faq, MainActivity.COMMAND_FAQ, FaqActivity.class);
        assertScreen(R.id.tv_side_promotion, MainActivity.COMMAND_PROMOTION, PromotionActivity.class);
        // The contact entry opens a dialog rather than another screen.
        m_main.findViewById(R.id.tv_side_contact).performClick();
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(contact.isShowing());
        assertNotNull(contact.findViewById(R.id.email_layout));
    }

    private void assertScreen(int entry, int command, Class<?> screen) throws Exception {
        m_main.findViewById(entry).performClick();
        // Each side entry restarts this screen with a command intent. newIntent hands that intent
        // over, and the screen then starts the entry's screen (nothing when screen is null) and
        // stores the command as previous_command.
        Intent intent = shadowOf(m_main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        m_controller.newIntent(intent);
        Intent started = shadowOf(m_main).getNextStartedActivity();
        assertEquals(screen == null ? null : screen.getName(), started == null ? null : started.getComponent().getClassName());
        assertEquals(command, (int) settings().get("previous_command"));
    }

    private static List<String> reversed(List<String> list) {
        // Reverses a copy, since Collections.reverse works in place and would change the shared
        // constant.
        List<String> reversed = new ArrayList<>(list);
        Collections.reverse(reversed);
        return reversed;
    }
}
