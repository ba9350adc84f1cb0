/*
 * Lays books out as a grid: it groups m_books into rows of m_itemsInRow books and shows one row
 * per RecyclerView item. The row width is measured once, on the first layout change after
 * attaching. From that width it works out how many books fit in a row and how wide each book is,
 * then rebuilds the rows and pushes the new sizes to bound holders. setBooks and the sort methods
 * rebuild m_bookRows from m_books before notifying, so getItemCount counts rows, not books. Until
 * the first layout, rows hold MIN_ITEMS_IN_ROW books and item width is 0.
 */
package com.torbetia.alexandrov.library.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.LibraryViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.book.BookRowViewHolderV1;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.ArrayList;

public class BookRowAdapter extends LibraryAdapter<BookRowViewHolderV1>
{
    /**
     * The lower bound on books per row, applied even when the measured width fits fewer.
     */
    private static final int MIN_ITEMS_IN_ROW = 2;

    private ArrayList<BookInfoArray> m_bookRows = new ArrayList<>();
    private BookInfoArray m_books;

    private int m_itemsInRow = MIN_ITEMS_IN_ROW;
    private int m_itemWidth = 0;
    private int m_rowWidth = 0;

    public BookRowAdapter(ListFragment fragment, ListFragment.IBookListListener listener)
    {
        super(fragment, listener);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // The listener removes itself, so only the first layout is measured; later size
                // changes do not recalculate the grid.
                v.removeOnLayoutChangeListener(this);
                // Usable width excludes padding; for example, 1080 wide with 16 padding on each
                // side gives 1048.
                m_rowWidth =
                        (   (right - left) -
                            v.getPaddingLeft() -
                            v.getPaddingRight()
                        );

                // Order matters here: calculateBookWidth divides by m_itemsInRow, so the count
                // must be worked out first.
                calculateBooksInRow();
                calculateBookWidth();

                // Books set before this first layout were split by the old count.
                if (m_books != null)
                {
                    splitIntoRows();
                    notifyDataSetChanged();
                }

                // Holders that are already bound get the new sizes. The position here is an index
                // into the holder list, and refresh does not use it.
                enumerateViewHolders(new ViewHolderEnumerateCallback()
                {
                    @Override
                    public void enumerate(int position, LibraryViewHolder holder)
                    {
                        ((BookRowViewHolderV1)holder).refresh(m_rowWidth, m_itemsInRow, m_itemWidth);
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return m_bookRows.size();
    }

    @Override
    public BookRowViewHolderV1 onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View v;
        LayoutInflater inflater = LayoutInflater.from(m_fragment.getContext());
        v = inflater.inflate(R.layout.item_book_row_v1, parent, false);
        return new BookRowViewHolderV1(v, m_fragment, m_listener);
    }

    @Override
    public void onBindViewHolder(BookRowViewHolderV1 holder, int position)
    {
        super.onBindViewHolder(holder, position);
        bindViewHolder(position, holder);
    }

    @Override
    void bindViewHolder(int position, LibraryViewHolder holder)
    {
        // Guards against indexes past the row count. The base setBooks rebinds tracked holders by
        // holder-list index, which can exceed the number of rows after the book list shrinks.
        if(position < m_bookRows.size())
        {
            BookInfoArray books = m_bookRows.get(position);
            ((BookRowViewHolderV1)holder).setContent(books, m_rowWidth, m_itemsInRow, m_itemWidth);
        }
    }

    @Override
    public void setBooks(BookInfoArray books)
    {
        // The rows must be rebuilt before super.setBooks, because that call rebinds holders
        // through bindViewHolder, which reads m_bookRows.
        m_books = books;
        splitIntoRows();
        super.setBooks(books);
    }

    public void sortByDate(boolean asc)
    {
        // m_books starts null, so the sort methods need setBooks to have been called first.
        m_books.sortByDate(asc);
        splitIntoRows();
        notifyDataSetChanged();
    }

    public void sortByTitle(boolean asc)
    {
        m_books.sortByTitle(asc);
        splitIntoRows();
        notifyDataSetChanged();
    }

    private void splitIntoRows()
    {
        m_bookRows.clear();

        // Example: 7 books at 3 per row give rows of 3, 3 and 1; an empty list gives no rows.
        for(int cnt = 0; cnt < m_books.size(); cnt += m_itemsInRow)
        {
            BookInfoArray booksInRow = new BookInfoArray();
            for(int cnt0 = 0; cnt0 < m_itemsInRow; cnt0++)
            {
                if((cnt + cnt0) >= m_books.size())
                {
                    break;
                }
                booksInRow.add(m_books.get(cnt + cnt0));
            }
            m_bookRows.add(booksInRow);
        }
    }

    private void calculateBooksInRow()
    {
        int itemWidth = m_fragment.getContext().getResources().getDimensionPixelSize(R.dimen.item_v1_width);
        int itemPadding = m_fragment.getContext().getResources().getDimensionPixelSize(R.dimen.listDividerBooksHorizontal);

        // Example: a 1048 row with item width 300 and padding 16 gives 1048 / 316 = 3 per row. A
        // row too narrow for two items still gets 2.
        m_itemsInRow = m_rowWidth / (itemWidth + itemPadding);
        if(m_itemsInRow < MIN_ITEMS_IN_ROW)
        {
            m_itemsInRow = MIN_ITEMS_IN_ROW;
        }
    }

    private void calculateBookWidth()
    {
        m_itemWidth = m_fragment.getContext().getResources().getDimensionPixelSize(R.dimen.item_v1_width);
        int totalWidth = m_itemWidth * m_itemsInRow;
        // Shrinks items only when the row count overflows the row, which can happen only through
        // the minimum. For example, a 500 row with 2 items of 300 needs 600, so each item becomes
        // 250. Padding is not counted in this check.
        if (totalWidth > m_rowWidth)
        {
            m_itemWidth = m_rowWidth / m_itemsInRow;
        }
    }
}
