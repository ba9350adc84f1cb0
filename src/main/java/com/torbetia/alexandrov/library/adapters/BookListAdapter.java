/*
 * A RecyclerView adapter that shows one book per item from m_books. It fetches the title and text
 * typefaces once and reuses them for every holder. The item layout depends on m_showCycle from the
 * base class. Binding forwards taps and menu opens to the IBookListListener, lets that listener
 * adjust the view flags for the book, then fills the holder. setBooks, setItemWidth and both sort
 * methods change state and then call notifyDataSetChanged, so visible items rebind.
 */
package com.torbetia.alexandrov.library.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewHolderV1;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

public class BookListAdapter extends LibraryAdapter<BookViewHolder>
{
    /**
     * Stays -1 until setItemWidth is called, and is passed to holders as is.
     */
    private int m_itemWidth = -1;

    @Override
    public int getItemCount()
    {
        return m_books.size();
    }

    /**
     * Starts empty, so getItemCount is 0 before setBooks. setBooks stores the caller's array
     * itself, so the sort methods reorder that same object.
     */
    public BookInfoArray m_books = new BookInfoArray();

    private Typeface m_typefaceTitle;
    private Typeface m_typefaceText;

    public BookListAdapter(ListFragment fragment, ListFragment.IBookListListener listener)
    {
        super(fragment, listener);
        Context context = fragment.getContext();

        m_typefaceTitle = StyleManager.getInstance(context).getTypeface(40);
        m_typefaceText = StyleManager.getInstance(context).getTypeface(41);
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View v;
        LayoutInflater inflater = LayoutInflater.from(m_fragment.getContext());

        // m_showCycle is fixed in the base constructor, so every holder of one adapter uses the
        // same layout. Both layouts are wrapped in BookViewHolderV1.
        if(m_showCycle)
        {
            v = inflater.inflate(R.layout.item_book_v1_s, parent, false);
        }
        else
        {
            v = inflater.inflate(R.layout.item_book_v1, parent, false);
        }
        return new BookViewHolderV1(v, m_typefaceTitle, m_typefaceText);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position)
    {
        // The base call records the holder so refreshBook can reach it later.
        super.onBindViewHolder(holder, position);

        // A fresh listener is set on every bind, and getBookInfo is read only when an event fires.
        // A recycled holder therefore reports the book it shows now.
        holder.setBookListener(new BookViewHolder.IBookListener()
        {
            @Override
            public void onBookSelected(BookViewHolder bookViewHolder)
            {
                if(m_listener != null)
                {
                    m_listener.onBookSelected(bookViewHolder.getBookInfo());
                }
            }

            @Override
            public void onBookMenuOpen(View view, BookViewHolder bookViewHolder)
            {
                if(m_listener != null)
                {
                    m_listener.onBookMenuOpen(view, bookViewHolder.getBookInfo());
                }
            }
        });

        BookInfo bookInfo = m_books.get(position);
        BookViewFlags bookViewFlags = holder.getBookViewFlags();
        if(m_listener != null)
        {
            // The listener may return a different flags object, and that object is the one passed
            // to setContent.
            bookViewFlags = m_listener.fillViewFlags(m_fragment, bookInfo, bookViewFlags);
        }

        holder.setContent(m_fragment.getContext(), bookInfo, bookViewFlags, m_itemWidth);
    }

    @Override
    public void setBooks(BookInfoArray books)
    {
        m_books = books;
        // Replaces the base setBooks without calling it; visible items are rebound only through
        // notifyDataSetChanged.
        notifyDataSetChanged();
    }

    public void setItemWidth(int itemWidth)
    {
        m_itemWidth = itemWidth;
        notifyDataSetChanged();
    }

    public void sortByDate(boolean asc)
    {
        m_books.sortByDate(asc);
        notifyDataSetChanged();
    }

    public void sortByTitle(boolean asc)
    {
        m_books.sortByTitle(asc);
        notifyDataSetChanged();
    }
}
