/*
 * Drives the book reader screen end to end under Robolectric. setUp asks DataService to download
 * the book list, waits until five books are stored and keeps the one whose index is 1, and each
 * test opens BookReadActivity for that book through open(). The helpers all read m_activity and
 * look up the current ViewPager page as a child fragment of the reader fragment, so they work only
 * after open() has run and the pages are laid out. readsBook walks one reading session in a fixed
 * order, and each step relies on the state the previous one left: tutorial, page turns, theme,
 * contents, bookmark, font size, finishing and reopening.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.calronix.app.AppTestRule;
import com.calronix.app.services.DataService;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.db.BookmarkDbHelper;
import com.torbetia.alexandrov.library.fragments.read.BookReadFragment;
import com.torbetia.alexandrov.library.fragments.read.ReadFragment;
import com.torbetia.alexandrov.library.fragments.read.SettingsReadFragment;
import com.torbetia.alexandrov.library.fragments.read.TutorialReadFragment;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;
import com.torbetia.alexandrov.library.widgets.ReadPageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookReadActivityTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    private Context m_context;
    private LibrarySettingsManager m_settings;
    private BookInfo m_bookInfo;
    /**
     * Set by open() and kept so readsBook can take the first reader through pause, stop and
     * destroy before opening a second one.
     */
    private ActivityController<BookReadActivity> m_controller;
    private BookReadActivity m_activity;

    @Before
    public void setUp() throws Exception {
        m_context = RuntimeEnvironment.getApplication();
        m_settings = LibraryApplication.getInstance().getSettingsManager();
        m_context.startService(new Intent(m_context, DataService.class)
                .putExtra(DataService.INTENT_DATA_TASK_DATA, new DataTaskData(DataTaskData.TaskType.DownloadBooks)));
        // The download runs inside the service, so the test polls the database until exactly five
        // books are stored rather than reading it at once.
        app.waitFor(() -> new BookInfoDbHelper().getAllBooks().size() == 5);
        // If no stored book has index 1, m_bookInfo stays null.
        for (BookInfo bookInfo : new BookInfoDbHelper().getAllBooks()) {
            if (bookInfo.index == 1) {
                m_bookInfo = bookInfo;
            }
        }
    }

    /**
     * Like AppTestRule.waitFor, and lets the frames run too, so views are laid out again.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        app.waitFor(() -> {
            // Each poll moves the main looper forward by 20 ms of fake time, so posted layout
            // passes and animations run between checks; without this the condition would be
            // checked again on a UI that never changes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.call();
        });
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start and resume, so the reader fragment is
        // attached when this returns.
        m_controller = Robolectric.buildActivity(BookReadActivity.class, BookReadActivity.getStartIntent(m_context, m_bookInfo)).setup();
        m_activity = m_controller.get();
    }

    /**
     * Both parts are needed: the blocking overlay fl_blocking is hidden and the fragment on screen
     * is BookReadFragment, not the tutorial or settings fragment.
     */
    private boolean isReading() {
        return m_activity.getReadFragment() instanceof BookReadFragment && view(R.id.fl_blocking).getVisibility() == View.GONE;
    }

    private View view(int id) {
        return m_activity.findViewById(id);
    }

    private int position() {
        return ((ViewPager) view(R.id.pager)).getCurrentItem();
    }

    /**
     * Each page fragment keeps its pager position in the "position" argument. Fragments whose view
     * is not created are skipped, and if no page matches the helper throws instead of returning
     * null.
     */
    private View page(int position) {
        for (Fragment fragment : m_activity.getReadFragment().getChildFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("position") == position && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    private String pageText() {
        return ((ReadPageView) page(position()).findViewById(R.id.v_page_read)).getText().toString();
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so this also checks that the
        // tap area is wired.
        assertTrue(page(position()).findViewById(id).performClick());
    }

    private void touch(int action) {
        touch(action, 100);
    }

    /**
     * The event is at x 100 and the given y, with down and event time 0, and goes through the
     * activity's dispatchTouchEvent, so activity-level gesture handling sees it.
     */
    private void touch(int action, int y) {
        m_activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
    }

    /**
     * Presses OK on the newest dialog, then drains the main looper so work posted by the click is
     * done before the next assertion.
     */
    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsBook() throws Exception {
        open();
        // On a fresh install the tutorial has not been shown, so the reader opens on
        // TutorialReadFragment; the down/up tap below dismisses it.
        waitFor(() -> m_activity.getReadFragment() instanceof TutorialReadFragment);
        BookInfo stored = new BookInfoDbHelper().get(m_bookInfo);
        // Both the book text and the cover named by the stored row exist as non-empty files by
        // now.
        assertTrue(FileManager.getInstance().getFile(stored.fileText).length() > 0);
        assertTrue(FileManager.getInstance().getFile(stored.fileCover).length() > 0);
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
        waitFor(this::isReading);
        assertEquals(1, m_activity.getSupportFragmentManager().getBackStackEntryCount());
        // The stored tutorial flag is what makes the second open() at the end of the test go
        // straight to reading.
        assertTrue(m_settings.get("tutorial_read_shown", false));

        Book book = m_activity.m_book;
        // Pager position 1 shows Book page 0, so positions run one above page indexes: position 4
        // later shows getPageText(3).
        assertEquals(1, position());
        assertEquals(book.getPageText(0).toString(), pageText());
        assertTrue(pageText().contains("The Northern Road"));
        click(R.id.rightButton);
        assertEquals(2, position());
        assertTrue(pageText().startsWith("Аннотация"));
        click(R.id.leftButton);
        assertEquals(1, position());
        // Volume down turns one page forward, like the right button; both the down and the up
        // event are sent, as a real key press would send them.
        m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(2, position());
        ((SeekBar) view(R.id.sb_pagination)).setProgress(4);
        assertEquals(4, position());
        assertEquals(book.getPageText(3).toString(), pageText());

        // A vertical drag from y 300 to 100 that ends in CANCEL is expected to leave a window
        // brightness above zero.
        touch(MotionEvent.ACTION_DOWN, 300);
        touch(MotionEvent.ACTION_MOVE, 100);
        touch(MotionEvent.ACTION_CANCEL, 100);
        assertTrue(m_activity.getWindow().getAttributes().screenBrightness > 0);

        // The middle tap area shows the toolbar. The lighting button stores the Night theme, and
        // both the page and the top toolbar then take the NightLight entry of readToolbarBack as
        // their background colour.
        click(R.id.middleButton);
        assertEquals(View.VISIBLE, view(R.id.rl_toolbar).getVisibility());
        view(R.id.iv_lighting).performClick();
        assertEquals(ReadFragment.LightingTheme.Night.toInt(), (int) m_settings.get("lighting_theme"));
        int nightBack = m_activity.getResources().getIntArray(R.array.readToolbarBack)[ReadFragment.ReadTheme.NightLight.toInt()];
        assertEquals(nightBack, ((ColorDrawable) page(position()).findViewById(R.id.v_page_read).getBackground()).getColor());
        assertEquals(nightBack, ((ColorDrawable) view(R.id.ll_top_toolbar).getBackground()).getColor());

        view(R.id.iv_contents).performClick();
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        waitFor(() -> {
            // computeScroll is called on each poll to move the settling drawer forward until it
            // reports open.
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.LEFT);
        });
        ListView contents = (ListView) view(R.id.lv_contents);
        // The contents list has four rows. Clicking row 3 jumps to that chapter's page, hides the
        // toolbar and locks the drawer closed again.
        assertEquals(4, contents.getCount());
        // A fresh row is built through the adapter and clicked directly, so the jump relies on a
        // click listener that the adapter sets on the row view itself.
        contents.getAdapter().getView(3, null, contents).performClick();
        assertTrue(pageText().startsWith("Глава 3"));
        assertEquals(View.GONE, view(R.id.rl_toolbar).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));

        click(R.id.middleButton);
        assertEquals(View.VISIBLE, view(R.id.rl_toolbar).getVisibility());
        // Adding a bookmark asks for confirmation. After OK exactly one bookmark named "Bookmark
        // 1" is stored; its offset maps back through getPageNumber to the chapter page, it is tied
        // to the stored BookInfo, and a toast reports it.
        view(R.id.iv_bookmark).performClick();
        confirm();
        List<Bookmark> bookmarks = new BookmarkDbHelper().getAll();
        assertEquals(1, bookmarks.size());
        assertEquals("Bookmark 1", bookmarks.get(0).getName());
        assertTrue(book.getPageText(book.getPageNumber(bookmarks.get(0).getOffset())).toString().startsWith("Глава 3"));
        assertEquals(stored, bookmarks.get(0).getBookInfo());
        assertEquals(m_context.getString(R.string.add_bookmark_toast), ShadowToast.getTextOfLatestToast());

        // The font size is read before settings open so it can be compared with the Book that is
        // rebuilt afterwards.
        float fontSize = book.getBookViewParams().m_fontSize;
        view(R.id.iv_settings).performClick();
        waitFor(() -> m_activity.getReadFragment() instanceof SettingsReadFragment);
        ((ViewGroup) view(R.id.ll_settings)).getChildAt(1).performClick();
        assertEquals(18f, (float) m_settings.get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_SIZE), 0);
        m_activity.onBackPressed();
        // Leaving settings rebuilds the Book with the new font, so the wait also needs a different
        // m_book instance and not just the reader fragment back.
        waitFor(() -> isReading() && m_activity.m_book != book);
        assertTrue(m_activity.m_book.getBookViewParams().m_fontSize > fontSize);
        // After the new pagination the reader stays at the same text, so the chapter heading is
        // still on screen.
        assertTrue(pageText().startsWith("Глава 3"));

        SeekBar pagination = (SeekBar) view(R.id.sb_pagination);
        pagination.setProgress(pagination.getMax());
        int lastPage = position();
        // At the maximum seek progress the position equals getPagesCount, which matches positions
        // being page index plus one.
        assertEquals(m_activity.m_book.getPagesCount(), lastPage);
        // Back on the last page asks for confirmation. After OK the reader finishes with RESULT_OK
        // and puts COMMAND_LIBRARY in the "command" extra.
        m_activity.onBackPressed();
        confirm();
        assertTrue(m_activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(m_activity).getResultCode());
        assertEquals(SidePanelTitlebarWallpaperActivity.COMMAND_LIBRARY, shadowOf(m_activity).getResultIntent().getIntExtra("command", -1));
        // The read flag is checked only after a full teardown, so any state written during pause,
        // stop or destroy is included.
        m_controller.pause().stop().destroy();
        assertTrue(new BookInfoDbHelper().get(m_bookInfo).isRead());

        // Reopening skips the tutorial. After the looper drains, the reader is back at the last
        // page and reuses the text file it already downloaded.
        open();
        waitFor(this::isReading);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lastPage, position());
        assertEquals(1, m_activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(stored.fileText, m_activity.m_book.getBookInfo().fileText);
    }

    @Test
    public void backBeforeTheFirstPageClosesTheReader() {
        // Only create() runs, so back is pressed before any page is shown, and the activity must
        // still finish.
        m_controller = Robolectric.buildActivity(BookReadActivity.class, BookReadActivity.getStartIntent(m_context, m_bookInfo)).create();
        m_controller.get().onBackPressed();
        assertTrue(m_controller.get().isFinishing());
    }

    private void setBattery(int status, int level, int plugged) {
        // The scale is 100, so the level reads as a percentage. Because the broadcast is sticky, a
        // receiver registered later, when the reader opens, still gets it.
        m_context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    private String drawn(View page) {
        View view = page.findViewById(R.id.v_page_read);
        // The view must already be laid out, because createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Robolectric's canvas description lists the draw calls, with drawn drawables given by
        // resource name.
        return shadowOf(canvas).getDescription();
    }

    @Test
    public void pagesFollowScrollModeAndBatterySettings() throws Exception {
        // All three settings are stored before open() so the first pages are built with them:
        // tutorial already shown, swipe scroll mode, and a battery mode that ORs the text and
        // image flags.
        m_settings.set("tutorial_read_shown", true);
        m_settings.set(LibrarySettingsManager.SETTINGS_NAME_PAGE_SCROLL_MODE, m_context.getResources().getInteger(R.integer.page_scroll_swipe));
        m_settings.set(LibrarySettingsManager.SETTINGS_NAME_BATTERY_SHOW_TYPE, m_context.getResources().getInteger(R.integer.battery_show_text)
                | m_context.getResources().getInteger(R.integer.battery_show_image));
        setBattery(BatteryManager.BATTERY_STATUS_DISCHARGING, 45, 0);
        open();
        waitFor(this::isReading);
        ViewPager pager = (ViewPager) view(R.id.pager);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        // In swipe mode the left and right tap buttons are disabled, the middle one stays enabled,
        // and the pager itself consumes the down event.
        assertFalse(page(1).findViewById(R.id.leftButton).isEnabled());
        assertFalse(page(1).findViewById(R.id.rightButton).isEnabled());
        assertTrue(page(1).findViewById(R.id.middleButton).isEnabled());
        assertTrue(pager.onTouchEvent(down));
        // The drawn description is also the failure message, so a mismatch shows what was drawn at
        // 45 percent while discharging.
        assertTrue(drawn(page(1)), drawn(page(1)).contains("drawable/ic_battery_30_24px "));

        // The settings and the battery change while the reader is open. Page 4, built by the seek,
        // must show buttons mode and the full charging icon, and the pager must stop taking
        // touches.
        m_settings.set(LibrarySettingsManager.SETTINGS_NAME_PAGE_SCROLL_MODE, m_context.getResources().getInteger(R.integer.page_scroll_buttons));
        setBattery(BatteryManager.BATTERY_STATUS_FULL, 100, BatteryManager.BATTERY_PLUGGED_AC);
        ((SeekBar) view(R.id.sb_pagination)).setProgress(4);
        // Waits until page 4 has a size, which drawn() needs.
        waitFor(() -> page(4).getWidth() > 0);
        assertTrue(page(4).findViewById(R.id.rightButton).isEnabled());
        assertFalse(pager.onTouchEvent(down));
        assertTrue(drawn(page(4)), drawn(page(4)).contains("drawable/ic_battery_charging_full_24px "));
    }
}
