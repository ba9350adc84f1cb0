/*
 * One row of the book grid. The item view is itself a horizontal RecyclerView, and a
 * BookListAdapter fills it with book cells. The inner ItemDecoration reads the holder's spacing
 * fields each time offsets are asked for, so refresh can change the column spacing without adding
 * a new decoration. setContent calls refresh before setBooks, so cell width and spacing are in
 * place when the books arrive.
 */
package com.torbetia.alexandrov.library.adapters.holders.book;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookListAdapter;
import com.torbetia.alexandrov.library.adapters.holders.LibraryViewHolder;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

public class BookRowViewHolderV1 extends LibraryViewHolder {
    public BookListAdapter m_adapter = null;
    private int m_colHalfSpacing = 0;
    private int m_rowSpacing = 0;

    /**
     * Non-static, so it reads the current values of m_colHalfSpacing and m_rowSpacing from the
     * enclosing holder.
     */
    private class ItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = m_colHalfSpacing;
            outRect.right = m_colHalfSpacing;
            outRect.bottom = m_rowSpacing;
        }
    }

    public BookRowViewHolderV1(View itemView, ListFragment fragment, ListFragment.IBookListListener listener) {
        super( itemView);
        Context context = fragment.getContext();
        m_rowSpacing = context.getResources().getDimensionPixelSize(R.dimen.listDividerBooksVertical);
        // The item view must itself be a RecyclerView; any other view throws ClassCastException.
        RecyclerView rvBookRow = (RecyclerView)itemView;
        LinearLayoutManager lm = new LinearLayoutManager( context, LinearLayoutManager.HORIZONTAL, false);
        rvBookRow.setLayoutManager( lm);
        rvBookRow.addItemDecoration(new ItemDecoration());
        m_adapter = new BookListAdapter( fragment, listener);
        rvBookRow.setAdapter(m_adapter);
    }

    @Override
    public void onBookChanged(BookInfo bookInfo) {
        m_adapter.refreshBook( bookInfo);
    }

    public void setContent(BookInfoArray bookInfos, int listWidth, int colCount, int colWidth) {
        // Spacing and item width are set first so the adapter's cells are sized when the books are
        // handed over.
        refresh( listWidth, colCount, colWidth);
        m_adapter.setBooks( bookInfos);
    }

    public void refresh(int listWidth, int colCount, int colWidth) {
        // Spare width is split evenly per column, then halved for the left and right sides. With
        // listWidth 1080, 3 columns and colWidth 300: (1080 - 900) / 3 = 60, so 30 px each side.
        // Integer division truncates. Columns wider than the list give a negative value, and
        // colCount 0 throws ArithmeticException.
        m_colHalfSpacing = (( listWidth - colCount * colWidth) / colCount) / 2;
        m_adapter.setItemWidth( colWidth);
    }
}
