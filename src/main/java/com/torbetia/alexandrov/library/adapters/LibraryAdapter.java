/*
 * Base class for the book RecyclerView adapters. It keeps weak references to the holders it has
 * bound, so it can reach them later without keeping them alive. Holders are added on bind and
 * removed on recycle, and cleared references are pruned before each use. enumerateViewHolders
 * walks that list for refreshBook, which tells each holder about a changed book. It also serves
 * setBooks, which rebinds each holder through the bindViewHolder hook before notifying the
 * RecyclerView.
 */
package com.torbetia.alexandrov.library.adapters;

import android.support.v7.widget.RecyclerView;

import com.torbetia.alexandrov.library.adapters.holders.LibraryViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class LibraryAdapter<T extends LibraryViewHolder> extends RecyclerView.Adapter<T>
{
    protected ListFragment m_fragment;

    private ArrayList<WeakReference<LibraryViewHolder>> m_holders = new ArrayList<>();
    protected ListFragment.IBookListListener m_listener = null;
    protected boolean m_showCycle = false;

    protected LibraryAdapter(ListFragment fragment, ListFragment.IBookListListener listener)
    {
        super();
        m_fragment = fragment;
        m_listener = listener;
        if(m_listener != null)
        {
            BookViewFlags bookViewFlags = new BookViewFlags();
            // Passing a null book asks the listener for flags not tied to any book. The answer is
            // read once and fixed for the adapter's lifetime.
            m_showCycle = (m_listener.fillViewFlags(fragment, null, bookViewFlags).is(BookViewFlags.F.ShowCycle));
        }
    }

    @Override
    public void onBindViewHolder(T holder, int position)
    {
        // Subclasses must call this so their holders become reachable by refreshBook and setBooks.
        addLibraryViewHolder(holder);
    }

    @Override
    public void onViewRecycled(T holder)
    {
        super.onViewRecycled(holder);
        removeLibraryViewHolder(holder);
    }

    private void addLibraryViewHolder(LibraryViewHolder holder)
    {
        checkAliveHolders();

        // Rebinding a holder that is already tracked does not add a second reference.
        for(WeakReference<LibraryViewHolder> ref : m_holders)
        {
            if(ref.get() == holder)
            {
                return;
            }
        }

        m_holders.add(new WeakReference<>(holder));
    }

    private void removeLibraryViewHolder(LibraryViewHolder holder)
    {
        checkAliveHolders();

        for(WeakReference<LibraryViewHolder> ref : m_holders)
        {
            if(ref.get() == holder)
            {
                // The loop breaks right after removing, so the for-each iterator is not advanced
                // over the changed list.
                m_holders.remove(ref);
                break;
            }
        }
    }

    protected void enumerateViewHolders(ViewHolderEnumerateCallback callback)
    {
        checkAliveHolders();
        // The position given to the callback is the index in m_holders, not the adapter position.
        for(int cnt = 0; cnt < m_holders.size(); cnt++)
        {
            LibraryViewHolder holder = m_holders.get(cnt).get();
            if(holder != null)
            {
                callback.enumerate(cnt, holder);
            }
        }
    }

    private void notifyBookChanged(final BookInfo bookInfo)
    {
        enumerateViewHolders(new ViewHolderEnumerateCallback()
        {
            @Override
            public void enumerate(int position, LibraryViewHolder holder)
            {
                holder.onBookChanged(bookInfo);
            }
        });

    }

    private void checkAliveHolders()
    {
        for(int cnt = 0; cnt < m_holders.size(); cnt++)
        {
            WeakReference<LibraryViewHolder> holderWeak = m_holders.get(cnt);
            if(holderWeak.get() == null)
            {
                m_holders.remove(holderWeak);
                // Steps back after a removal, so the element that shifted into this slot is also
                // checked; cleared references at 0 and 1 are therefore both removed.
                cnt--;
            }
        }
    }

    public void refreshBook(final BookInfo bookInfo)
    {
        notifyBookChanged(bookInfo);
    }

    public void setBooks(BookInfoArray books)
    {
        enumerateViewHolders(new ViewHolderEnumerateCallback()
        {
            @Override
            public void enumerate(int position, LibraryViewHolder holder)
            {
                // The default hook does nothing, so only subclasses that override bindViewHolder
                // update holders here.
                bindViewHolder(position, holder);
            }
        });

        notifyDataSetChanged();
    }

    void bindViewHolder(int position, LibraryViewHolder holder)
    {
        // do nothing
    }

    protected abstract class ViewHolderEnumerateCallback
    {
        public abstract void enumerate(int position, LibraryViewHolder holder);
    }
}
