/*
 * Shows one author as a tappable row whose nested list of that author's books opens and closes.
 * Author pairs a name with its books, and equality, hashing and ordering all use the name alone.
 * m_adapter stays null in this class, so a subclass must assign it before setContent or
 * onBookChanged runs, because both call it. setContent shows the name as an endlessly scrolling
 * single line, passes the books to the adapter and closes the list. A tap flashes a pressed color
 * for 200 ms and toggles the list.
 */
package com.torbetia.alexandrov.library.adapters.holders.author;

import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.LibraryAdapter;
import com.torbetia.alexandrov.library.adapters.holders.LibraryViewHolder;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.utils.WidgetUtils;

public class AuthorViewHolder extends LibraryViewHolder {
    /**
     * Null until a subclass constructor assigns it. Both setContent and onBookChanged dereference
     * it.
     */
    protected LibraryAdapter m_adapter = null;

    /**
     * Raw Comparable: compareTo casts its argument, so comparing with a non-Author throws
     * ClassCastException.
     */
    public static class Author implements Comparable {

        public Author( String author, BookInfoArray books) {
            name = author;
            bookInfos = books;
        }

        /**
         * Only names are compared, so two Authors with the same name and different book arrays are
         * equal.
         */
        @Override
        public boolean equals(Object obj) {
            boolean res = false;
            if( obj instanceof  Author) {
                Author a = (Author) obj;
                res = name.equals( a.name);
            }

            return res;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        /**
         * The field initializer runs before the constructor body, so the constructor's argument
         * always replaces the empty default. A null argument makes equals, hashCode and compareTo
         * throw NullPointerException.
         */
        public String name = "";
        public BookInfoArray bookInfos;

        @Override
        public int compareTo(@NonNull Object o) {
            // Case-sensitive String order by code point, so "Zola" sorts before "austen" because
            // 'Z' (90) is lower than 'a' (97).
            return name.compareTo(((Author)o).name);
        }
    }

    private Author m_author = null;

    private LinearLayout llItem = null;
    private TextView tvName = null;
    private ImageView ivArrow = null;
    private LinearLayout llBooks = null;

    public AuthorViewHolder(ListFragment fragment, View itemView, Typeface typefaceTitle, ListFragment.IBookListListener listener) {
        super( itemView);
        llItem = (LinearLayout) itemView.findViewById(R.id.ll_item);
        tvName = (TextView)itemView.findViewById(R.id.tv_name);
        ivArrow = (ImageView)itemView.findViewById(R.id.iv_arrow);
        llBooks = (LinearLayout)itemView.findViewById(R.id.ll_books);
        tvName.setTypeface(typefaceTitle);
        // Captured once so the delayed restore returns the row to its original color.
        final int colorBack = WidgetUtils.getBackgroundColor(llItem);
        llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llItem.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.itemBackPushedV0));
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        llItem.setBackgroundColor(colorBack);
                    }
                }, 200);
                if( isExpanded()) {
                    collapseBookList();
                }
                else {
                    expandBookList();
                }
            }
        });
    }

    @Override
    public void onBookChanged(BookInfo bookInfo) {
        // Requires m_adapter to have been set by a subclass.
        m_adapter.refreshBook( bookInfo);
    }

    public void setContent( Author author) {
        m_author = author;
        tvName.setText( m_author.name);
        // A marquee scrolls only on a single-line view that is selected. A repeat limit of -1
        // makes it scroll forever.
        tvName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvName.setSingleLine(true);
        tvName.setMarqueeRepeatLimit(-1);
        tvName.setSelected(true);
        // The books go to the adapter even while the list is hidden, so opening it later needs no
        // further loading here.
        m_adapter.setBooks( m_author.bookInfos);
        // Makes a recycled holder that was left open show the new author closed.
        collapseBookList();
    }

    private boolean isExpanded() {
        return llBooks.getVisibility() == View.VISIBLE;
    }

    private void expandBookList() {
        ivArrow.setImageResource( R.drawable.ic_keyboard_arrow_down_white_36dp);
        llBooks.setVisibility(View.VISIBLE);
    }

    private void collapseBookList() {
        llBooks.setVisibility(View.GONE);
        ivArrow.setImageResource( R.drawable.ic_keyboard_arrow_right_white_36dp);
    }
}
