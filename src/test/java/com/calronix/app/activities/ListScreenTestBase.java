/*
 * Gives list-screen tests a synced database and helpers that drive and read the screens under
 * Robolectric. Before each test the start screen runs until it finishes and the database holds
 * five books and two fanfics, and its library intent is kept for subclasses to start with. Screens
 * opened through start are tracked, so the after step tears down any the test left open and then
 * clears the Picasso instance installed before. Finder helpers walk only shown views, depth first,
 * so their lists follow layout order. Menu helpers click and then idle the main looper, so the
 * screen has redrawn before the next read.
 */
package com.calronix.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inspector.WindowInspector;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calronix.app.AppTestRule;
import com.calronix.app.R;
import com.calronix.app.content.SettingsManager;
import com.squareup.picasso.Picasso;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;


import static org.robolectric.Shadows.shadowOf;

/**
 * The list screens' tests: each starts with the stand-in data synced by the start screen, as the
 * app does.
 */
public abstract class ListScreenTestBase {
    @Rule
    public AppTestRule app = new AppTestRule();

    /** The library intent that the start screen left. */
    protected Intent m_libraryIntent;
    /**
     * Every controller started and not yet closed, in start order. closeScreens destroys those
     * that remain, and close takes its controller out so none is destroyed twice.
     */
    private final List<ActivityController<?>> m_controllers = new ArrayList<>();

    @Before
    public void syncData() throws Exception {
        // Robolectric's bitmaps lose their pixels when scaled, and the covers' blur reads them:
        // here Picasso's one thread never takes work, so the covers stay unloaded.
        setPicasso(new Picasso.Builder(RuntimeEnvironment.getApplication())
                .executor(Executors.newSingleThreadExecutor(work -> new Thread())).build());
        final AppAdminActivity admin = Robolectric.buildActivity(AppAdminActivity.class).setup().get();
        // Polls until the start screen is finishing, the services have gone idle and the database
        // shows the full sync, so every test begins from the same five books and two fanfics.
        app.waitFor(() -> admin.isFinishing() && app.servicesIdle() && new BookInfoDbHelper().getAllBooks().size() == 5
                && new BookInfoDbHelper().getAllFanfics().size() == 2);
        m_libraryIntent = shadowOf(admin).getNextStartedActivity();
        // Takes the start screen's started-for-result intent off its queue so that it is not left
        // pending behind the library intent.
        shadowOf(admin).getNextStartedActivityForResult();
    }

    @After
    public void closeScreens() throws Exception {
        for (ActivityController<?> controller : m_controllers) {
            // Each screen still open goes through pause, stop and destroy, so its views and
            // listeners don't carry over into the next test.
            controller.pause().stop().destroy();
        }
        // Setting the field back to null lets the next test's setup install its own instance.
        setPicasso(null);
    }

    private static void setPicasso(Picasso picasso) throws Exception {
        // Writes Picasso's private static singleton field through reflection; this is how this
        // base both installs its instance and clears it again.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, picasso);
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) throws Exception {
        // setup drives the activity through create, start, resume and visible. The controller is
        // then tracked for teardown, and the looper is idled so that work posted from those
        // callbacks has run before the test reads the screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        m_controllers.add(controller);
        idle();
        return controller;
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Leaves the screen for good, as the back key does. */
    protected void close(ActivityController<?> controller) {
        // Finishing first means the activity reports isFinishing during pause, stop and destroy,
        // as it does when left with the back key.
        controller.get().finish();
        controller.pause().stop().destroy();
        // Untracked here so that closeScreens doesn't destroy it a second time.
        m_controllers.remove(controller);
        idle();
    }

    /** Waits for the condition, drawing the frames meanwhile. */
    protected void until(Callable<Boolean> condition) throws Exception {
        app.waitFor(() -> {
            // Each poll advances the main looper by 20 ms, so posted UI work keeps moving while
            // the services finish. Without this, a condition that waits on the UI could never turn
            // true.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.call();
        });
    }

    /** Runs the main looper's pending work and draws the next frames. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static SettingsManager settings() {
        return SettingsManager.getInstance(RuntimeEnvironment.getApplication());
    }

    protected static BookInfo book(String id) {
        BookInfo bookInfo = new BookInfo();
        bookInfo.setId(id);
        // Reads the stored row that matches a BookInfo holding only the id.
        return new BookInfoDbHelper().get(bookInfo);
    }

    /** Stores the book as downloaded, with the stand-in files in place. */
    protected BookInfo download(String id) throws Exception {
        BookInfo bookInfo = book(id);
        bookInfo.fileCover = id + ".png";
        bookInfo.fileText = id + ".txt";
        // Source files are named with "books": "book3" becomes "books3", so
        // storage/covers/books3.png and storage/books/books3.txt are copied to book3.png and
        // book3.txt in FileManager's storage.
        String source = id.replace("book", "books");
        Files.copy(new File(app.dataDir, "storage/covers/" + source + ".png").toPath(), FileManager.getInstance().getFile(bookInfo.fileCover).toPath());
        Files.copy(new File(app.dataDir, "storage/books/" + source + ".txt").toPath(), FileManager.getInstance().getFile(bookInfo.fileText).toPath());
        // The file names are saved only after both copies; a failed copy throws before the
        // database changes.
        new BookInfoDbHelper().set(bookInfo);
        return bookInfo;
    }

    protected static void markRead(String id) {
        BookInfo bookInfo = book(id);
        bookInfo.setRead();
        new BookInfoDbHelper().set(bookInfo);
    }

    protected static List<String> tabs(Activity activity) {
        TabLayout tabLayout = activity.findViewById(R.id.tab_layout);
        List<String> tabs = new ArrayList<>();
        for (int cnt = 0; cnt < tabLayout.getTabCount(); cnt++) {
            tabs.add(String.valueOf(tabLayout.getTabAt(cnt).getText()));
        }
        return tabs;
    }

    protected static ListFragment fragment(FragmentActivity activity, int number) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Matches a list fragment by its page number. It returns null when there is no such
            // page, and page would then fail on the null.
            if (fragment instanceof ListFragment && ((ListFragment) fragment).getNumber() == number) {
                return (ListFragment) fragment;
            }
        }
        return null;
    }

    /** The view of the tab's list. */
    protected static View page(FragmentActivity activity, int number) {
        return fragment(activity, number).getView();
    }

    /** The shown views with this id below the view, in layout order. */
    protected static List<View> shown(View view, int id) {
        List<View> views = new ArrayList<>();
        collect(view, id, views);
        return views;
    }

    private static void collect(View view, int id, List<View> views) {
        // A hidden view is skipped together with its whole subtree, since nothing below it can be
        // shown either.
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order after their parent, which gives the depth-first
            // layout order that the returned list keeps.
            for (int cnt = 0; cnt < ((ViewGroup) view).getChildCount(); cnt++) {
                collect(((ViewGroup) view).getChildAt(cnt), id, views);
            }
        }
    }

    protected static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        for (View shown : shown(view, id)) {
            // Every view with this id is cast to TextView, so the id must belong to text views.
            texts.add(((TextView) shown).getText().toString());
        }
        return texts;
    }

    /** The item (a book card or a group row) below the view that shows the text. */
    protected static View item(View view, int textId, String text) {
        for (View shown : shown(view, textId)) {
            if (((TextView) shown).getText().toString().equals(text)) {
                View item = shown;
                // Climbs parents from the matching text up to the enclosing ll_item, so clicks and
                // lookups act on the whole card or row rather than on its text.
                while (item.getId() != R.id.ll_item) {
                    item = (View) item.getParent();
                }
                return item;
            }
        }
        throw new AssertionError(text + " not shown");
    }

    /** Opens the title bar's popup and returns its content. */
    protected View popup(Activity activity) throws Exception {
        activity.findViewById(R.id.iv_titlebar_menu).performClick();
        idle();
        // The newest window is last in the global list; after the click and idle, that is the
        // popup just opened.
        List<View> views = WindowInspector.getGlobalWindowViews();
        return views.get(views.size() - 1);
    }

    /** Opens the book menu of the card. */
    protected static PopupMenu bookMenu(View card) {
        card.findViewById(R.id.iv_menu).performClick();
        // Robolectric records the most recently shown popup menu, which is the one opened by the
        // click on the card's menu icon.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    protected static List<String> items(PopupMenu menu) {
        List<String> items = new ArrayList<>();
        for (int cnt = 0; cnt < menu.getMenu().size(); cnt++) {
            items.add(menu.getMenu().getItem(cnt).getTitle().toString());
        }
        return items;
    }

    protected void choose(PopupMenu menu, String title) throws Exception {
        for (int cnt = 0; cnt < menu.getMenu().size(); cnt++) {
            MenuItem item = menu.getMenu().getItem(cnt);
            if (item.getTitle().toString().equals(title)) {
                // Calls the menu's click listener directly with the matching item, then idles so
                // the screen has reacted before the caller reads it.
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                idle();
                return;
            }
        }
        // Fails the test when no item has this title, so a missing entry shows up as an assertion
        // error rather than passing unnoticed.
        throw new AssertionError(title + " not offered");
    }
}
