/*
 * Checks the bookmarks list screen on top of ListScreenTestBase. Two bookmarks, for book4 and
 * book5, are stored before the activity starts, and rows are found by the text of their tv_name
 * view. One test follows a tap into the reader; the other runs the long-press delete dialog, first
 * cancelled and then confirmed.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calronix.app.R;
import com.calronix.app.activities.ListScreenTestBase;
import com.torbetia.alexandrov.library.db.BookmarkDbHelper;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookmarksListActivityTest extends ListScreenTestBase {
    private BookmarksListActivity m_bookmarks;

    @Before
    public void openBookmarks() throws Exception {
        // Bookmarks are written before start(), so the list has them when it first loads.
        new BookmarkDbHelper().set(new Bookmark(120, "Storm at sea", book("book4")));
        new BookmarkDbHelper().set(new Bookmark(40, "Harbour", book("book5")));
        m_bookmarks = start(BookmarksListActivity.class).get();
    }

    /**
     * Returns the parent of the matching tv_name view, which is the row view that gets clicked.
     * Throws if no shown row has that name.
     */
    private View row(String name) {
        for (View shown : shown(m_bookmarks.findViewById(R.id.lv_bookmarks), R.id.tv_name)) {
            if (((TextView) shown).getText().toString().equals(name)) {
                return (View) shown.getParent();
            }
        }
        throw new AssertionError(name + " not shown");
    }

    @Test
    public void bookmarkOpensItsBookThere() throws Exception {
        // Tapping a row starts BookReadActivity with the bookmark's book in the "book_info" extra,
        // and sets that book's startOffset to the bookmark offset, 120 here.
        row("Storm at sea").performClick();
        Intent reader = shadowOf(m_bookmarks).getNextStartedActivity();
        assertEquals(BookReadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("book4", reader.<BookInfo>getParcelableExtra("book_info").getId());
        assertEquals(120, book("book4").startOffset);
    }

    @Test
    public void bookmarkIsDeletedOnlyAfterConfirming() throws Exception {
        row("Harbour").performLongClick();
        // Cancelling with the negative button, then draining, must leave both bookmarks stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, new BookmarkDbHelper().getAll().size());

        row("Harbour").performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m_bookmarks.getString(R.string.delete_bookmark_confirm), shadowOf(confirm).getMessage().toString());
        // After the confirmed delete, only "Storm at sea" is left, both in the database and in the
        // list.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, new BookmarkDbHelper().getAll().size());
        assertEquals(Arrays.asList("Storm at sea"), texts(m_bookmarks.findViewById(R.id.lv_bookmarks), R.id.tv_name));
    }
}
