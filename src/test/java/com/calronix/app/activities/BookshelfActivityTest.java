/*
 * Checks the bookshelf tabs on a screen 1024 dp wide and 2048 dp high. openShelf puts book1, book2
 * and book4 through download, and book4 and book3 through markRead. It then starts the shelf and
 * waits for the Read tab to show 2, so every test begins with the counts settled. Pages are read
 * by index: 0 is Reading, 1 Cycles, 2 Read.
 */
package com.calronix.app.activities;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calronix.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h2048dp")
public class BookshelfActivityTest extends ListScreenTestBase {
    private BookshelfActivity m_shelf;

    @Before
    public void openShelf() throws Exception {
        download("book1");
        download("book2");
        download("book4");
        markRead("book4");
        markRead("book3");
        m_shelf = start(BookshelfActivity.class).get();
        until(() -> tabs(m_shelf).get(2).equals("Read (2)"));
    }

    @Test
    public void showsReadingBooksReadingCyclesAndReadBooks() throws Exception {
        assertEquals(Arrays.asList("Reading (2)", "Cycles (1)", "Read (2)"), tabs(m_shelf));
        assertEquals(Arrays.asList("The Northern Gate", "The Northern Road"), texts(page(m_shelf, 0), R.id.tv_title));
        assertEquals(Arrays.asList("Northern Chronicles", "Northern Chronicles"), texts(page(m_shelf, 0), R.id.tv_cycle));
        assertEquals(Arrays.asList("Northern Chronicles"), texts(page(m_shelf, 1), R.id.tv_name));
        assertEquals(Arrays.asList("Sea Trilogy"), texts(page(m_shelf, 2), R.id.tv_name));
    }

    @Test
    public void readTabSwitchesCyclesAndAuthorSortMakesAuthorLists() throws Exception {
        // On the Reading tab the cycles switch is hidden; it only shows once the Read tab is
        // selected.
        assertFalse(popup(m_shelf).findViewById(R.id.fc_show_cycles).isShown());
        ((TabLayout) m_shelf.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        View showCycles = popup(m_shelf).findViewById(R.id.fc_show_cycles);
        assertTrue(showCycles.isShown());
        // With the switch used, the Read page lists its cycle's books by title instead of by cycle
        // name.
        showCycles.performClick();
        idle();
        assertEquals(Arrays.asList("Salt and Iron", "Salt and Storm"), texts(page(m_shelf, 2), R.id.tv_title));

        // Sorting by author turns the Reading and Read pages into author lists, while the Cycles
        // page keeps the cycle name.
        popup(m_shelf).findViewById(R.id.sort_author).performClick();
        idle();
        assertEquals(Arrays.asList("Ivan Petrov"), texts(page(m_shelf, 0), R.id.tv_name));
        assertEquals(Arrays.asList("Northern Chronicles"), texts(page(m_shelf, 1), R.id.tv_name));
        assertEquals(Arrays.asList("Anna Volkova", "Ivan Petrov"), texts(page(m_shelf, 2), R.id.tv_name));
    }

    @Test
    public void bookTabBuiltWithItsBooksSplitsRowsByTheScreenWidth() throws Exception {
        // A third book is marked read before a new shelf starts, so its Read tab is built with all
        // three.
        markRead("book5");
        BookshelfActivity shelf = start(BookshelfActivity.class).get();
        until(() -> tabs(shelf).get(2).equals("Read (3)"));
        ((TabLayout) shelf.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        popup(shelf).findViewById(R.id.fc_show_cycles).performClick();
        idle();
        // The wide screen holds all three cards in one row.
        assertEquals(1, ((RecyclerView) page(shelf, 2)).getAdapter().getItemCount());
        assertEquals(Arrays.asList("Quiet Harbour", "Salt and Iron", "Salt and Storm"), texts(page(shelf, 2), R.id.tv_title));
    }
}
