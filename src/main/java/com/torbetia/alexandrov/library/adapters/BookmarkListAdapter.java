/*
 * Feeds a ListView with the bookmarks of a BookmarkArray. Each row shows the bookmark's name and
 * its book's title, and clicks and long clicks go to one IBookmarksListener. removeBookmark edits
 * the held list and redraws, so the rows and the list stay in step.
 */
package com.torbetia.alexandrov.library.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.BookmarkArray;

/**
 * Bookmarks with their books' titles; taps go to the listener.
 */
public class BookmarkListAdapter extends BaseAdapter {
    public interface IBookmarksListener {
        void onBookmarkClick(Bookmark bookmark);

        boolean onBookmarkLongClick(Bookmark bookmark);
    }

    private Context m_context;
    private BookmarkArray m_bookmarks;
    /**
     * May stay null; clicks are then ignored and long clicks report that they were not handled.
     */
    private IBookmarksListener m_listener = null;

    /**
     * A null list shows no bookmarks.
     */
    public BookmarkListAdapter(Context context, BookmarkArray bookmarks) {
        m_context = context;
        m_bookmarks = bookmarks != null ? bookmarks : new BookmarkArray();
    }

    public void setBookmarksListener(IBookmarksListener listener) {
        m_listener = listener;
    }

    public void removeBookmark(Bookmark bookmark) {
        // Removes from the list held here, which is the same object the caller passed in, so the
        // caller's list changes too.
        m_bookmarks.remove(bookmark);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return m_bookmarks.size();
    }

    @Override
    public Bookmark getItem(int position) {
        return m_bookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after a removal.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered; a recycled view keeps its
            // child views and gets only new text and listeners.
            convertView = LayoutInflater.from(m_context).inflate(R.layout.item_bookmark, parent, false);
        }
        // Name and title are read fresh on every bind; a bookmark without book info shows an empty
        // title.
        final Bookmark bookmark = m_bookmarks.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(bookmark.getName());
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(bookmark.getBookInfo() != null ? bookmark.getBookInfo().title : "");
        // Listeners are set again on every bind so that a recycled row reports the bookmark it now
        // shows, not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onBookmarkClick(bookmark);
                }
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no listener, false is returned so the long press is treated as unhandled.
                return m_listener != null && m_listener.onBookmarkLongClick(bookmark);
            }
        });
        return convertView;
    }
}
