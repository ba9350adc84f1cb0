/*
 * Lists a book's table of contents in a ListView. setContents keeps only the ContentMark entries
 * of the book's text marks, in their order. Each row shows a mark's title and passes a click to
 * IContentsListener. refresh rebuilds the list from a possibly new Book and redraws.
 */
package com.torbetia.alexandrov.library.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.ContentMark;
import com.torbetia.alexandrov.library.model.TextMark;

import java.util.ArrayList;

/**
 * The book's contents: its headings; a tap on one is handed to the listener.
 */
public class ContentsAdapter extends BaseAdapter {
    public interface IContentsListener {
        void onContentSelected(ContentMark contentMark);
    }

    private Context m_context;
    /**
     * Filled in place by setContents; never null, and empty when the book has no headings.
     */
    private ArrayList<ContentMark> m_contents = new ArrayList<>();
    private IContentsListener m_listener = null;

    public ContentsAdapter(Context context, Book book) {
        m_context = context;
        setContents(book);
    }

    public void setContentsListener(IContentsListener listener) {
        m_listener = listener;
    }

    public void refresh(Book book) {
        // The list is rebuilt before the change notice so the view reads the new entries.
        setContents(book);
        notifyDataSetChanged();
    }

    private void setContents(Book book) {
        m_contents.clear();
        // A book with no text marks gives empty contents; marks of other TextMark kinds are
        // skipped.
        if (book.getTextMarks() != null) {
            for (TextMark textMark : book.getTextMarks()) {
                if (textMark instanceof ContentMark) {
                    m_contents.add((ContentMark) textMark);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return m_contents.size();
    }

    @Override
    public ContentMark getItem(int position) {
        return m_contents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when there is none to recycle.
            convertView = LayoutInflater.from(m_context).inflate(R.layout.item_contents, parent, false);
        }
        final ContentMark contentMark = m_contents.get(position);
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(contentMark.getTitle());
        // Rebound on every bind so a recycled row reports the heading it now shows; clicks are
        // dropped while no listener is set.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onContentSelected(contentMark);
                }
            }
        });
        return convertView;
    }
}
