/*
 * Shared base for book cells. setContent stores the info and flags, and can fix the cell width. It
 * then has the subclass set the cover and flags, sets the title, and loads the stored Book on an
 * AsyncTask to show reading progress. A tap calls the subclass's push and then the listener's
 * onBookSelected. onBookChanged refreshes flags and progress only when the changed info equals the
 * bound one.
 */
package com.torbetia.alexandrov.library.adapters.holders.book;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.LibraryViewHolder;
import com.torbetia.alexandrov.library.db.BookDbHelper;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;

import java.util.List;

public abstract class BookViewHolder extends LibraryViewHolder {
    public interface IBookListener {
        void onBookMenuOpen(View view, BookViewHolder bvh);
        void onBookSelected(BookViewHolder bvh);
    }

    /**
     * Null until setContent. onBookChanged before setContent throws NullPointerException.
     */
    protected BookInfo m_bookInfo = null;
    /**
     * Replaced by reference in setContent, so the caller's flags object is shared with this
     * holder.
     */
    protected BookViewFlags m_bookViewFlags = new BookViewFlags();
    /**
     * Kept so that binding new content can cancel a load still pending for the previous book.
     */
    protected AsyncTask<BookInfo, Void, Book> m_setContentAsyncTask = null;
    protected IBookListener m_listener = null;
    protected LinearLayout llItem;
    protected ImageView ivCover;
    protected ImageView ivNew;
    protected TextView tvTitle;
    protected TextView tvAuthors;
    protected TextView tvPages;

    public BookViewHolder(View view, Typeface typefaceTitle, Typeface typefaceText) {
        super(view);
        llItem = (LinearLayout) view.findViewById( R.id.ll_item);
        ivCover = (ImageView) view.findViewById( R.id.iv_cover);
        ivNew = (ImageView)view.findViewById( R.id.iv_new);
        tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvAuthors = (TextView) view.findViewById(R.id.tv_authors);
        tvPages = (TextView)view.findViewById(R.id.tv_pages);
        tvTitle.setTypeface(typefaceTitle);
        tvAuthors.setTypeface(typefaceText);
        tvPages.setTypeface(typefaceText);
        llItem.setOnClickListener(new View.OnClickListener() {
            // push gives visual feedback first; the listener is told afterwards and only if one is
            // set.
            public void onClick(View v) {
                push(v.getContext());
                if( m_listener != null) {
                    m_listener.onBookSelected(BookViewHolder.this);
                }
            }
        });
    }

    @Override
    public void onBookChanged(BookInfo bookInfo) {
        // Updates arrive for every row, so anything not equal to the bound book is ignored.
        if( m_bookInfo.equals( bookInfo)) {
            m_bookInfo.copyParams( bookInfo);
            setFlags();
            // Unlike setContent, this calls getBook directly on the current thread, not through an
            // AsyncTask.
            setProgress( getBook());
        }
    }

    public void setBookListener(IBookListener listener) {
        m_listener = listener;
    }

    public BookInfo getBookInfo() {
        return m_bookInfo;
    }
    public BookViewFlags getBookViewFlags() {
        return m_bookViewFlags;
    }
    protected abstract void push(Context context);

    public void setContent(final Context context, BookInfo bookInfo, @NonNull BookViewFlags bookViewFlags, int width ) {
        m_bookInfo = bookInfo;
        m_bookViewFlags = bookViewFlags;

        // A width of zero or less leaves the layout width unchanged.
        if( width > 0) {
            itemView.getLayoutParams().width = width;
        }

        setCover( context);

        setFlags();

        tvTitle.setText(m_bookInfo.title);

        if( m_setContentAsyncTask != null) {
            // cancel(false) lets a running doInBackground finish, but an AsyncTask that is
            // cancelled does not deliver onPostExecute. A stale result therefore cannot overwrite
            // the new binding.
            m_setContentAsyncTask.cancel(false);
        }
        m_setContentAsyncTask = new AsyncTask<BookInfo, Void, Book>() {
            @Override
            protected Book doInBackground(BookInfo... params) {
                // Reads m_bookInfo at the time it runs, not the argument passed to execute.
                return getBook();
            }

            @Override
            protected void onPostExecute(Book book) {
                super.onPostExecute(book);
                // Cleared so the next setContent does not cancel a task that has already finished.
                m_setContentAsyncTask = null;
                BookViewHolder.this.setContentAsync(book);
            }
        };
        m_setContentAsyncTask.execute(m_bookInfo);
    }

    /**
     * Hook for subclasses, called on the UI thread with the loaded Book, or null when none is
     * stored.
     */
    protected void setContentAsync(Book book) {
        setProgress(book);
    }

    protected void setProgress(Book book) {
        if( book != null) {
            String pagesFormat = LibraryApplication.getInstance().getResources().getString(R.string.book_pages_format);
            // The page index is zero-based, so +1 gives the shown page. A start offset on index 4
            // of a 120-page book passes 5 and 120 to the format.
            String pages = String.format(pagesFormat, book.getPageNumber(book.getStartOffset()) + 1,  book.getPagesCount());
            tvPages.setText(pages);
            tvPages.setVisibility(View.VISIBLE);
        }
        else {
            // GONE, so no space is reserved when nothing is stored.
            tvPages.setVisibility(View.GONE);
        }
    }

    /**
     * Prefers a stored copy laid out in portrait, else the first copy. Returns null when nothing is
     * stored.
     */
    protected Book getBook() {
        Book book = null;
        BookDbHelper bookDBHelper = new BookDbHelper();
        List<Book> books = bookDBHelper.getAll(m_bookInfo);
        if (books.size() > 0) {
            for( Book b : books) {
                if( BookUtils.getBookOrientation( b) == Configuration.ORIENTATION_PORTRAIT) {
                    book = b;
                    break;
                }
            }
            if( book == null)
                book = books.get(0);
        }
        return book;
    }

    /**
     * Called from setContent before the title is set.
     */
    protected abstract void setCover( final Context context);
    /**
     * Called from both setContent and onBookChanged, so it must fully reset every view it touches.
     */
    protected abstract void setFlags();
}
