/*
 * Completes AuthorViewHolder by creating the BookListAdapter that the base leaves null. The
 * adapter is attached to a vertical, non-reversed RecyclerView inside the author row. This is done
 * in the constructor because the base's setContent and onBookChanged both use m_adapter.
 */
package com.torbetia.alexandrov.library.adapters.holders.author;

import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookListAdapter;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;

public class AuthorViewHolderV0 extends AuthorViewHolder {
    public AuthorViewHolderV0(ListFragment fragment, View itemView, Typeface typefaceTitle, ListFragment.IBookListListener listener ) {
        super( fragment, itemView, typefaceTitle, listener);

        // Must be set before any setContent call, which passes the author's books to this adapter.
        m_adapter = new BookListAdapter( fragment, listener);
        RecyclerView rvBooks = (RecyclerView)itemView.findViewById(R.id.rv_books);
        LinearLayoutManager lm = new LinearLayoutManager( fragment.getContext(), LinearLayoutManager.VERTICAL, false);
        rvBooks.setLayoutManager( lm);
        rvBooks.setAdapter(m_adapter);
    }
}
