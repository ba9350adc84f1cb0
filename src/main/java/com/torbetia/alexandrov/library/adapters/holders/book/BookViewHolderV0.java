/*
 * Older book cell style. It has a "new" badge, a check mark after the title for downloaded books
 * when MarkRead is set, and an author line built from a format string. The cover load passes false
 * where BookViewHolderV1 passes its blur choice, and passes no Target. A tap flashes a pressed
 * color for 200 ms and then restores the color captured at construction.
 */
package com.torbetia.alexandrov.library.adapters.holders.book;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.utils.WidgetUtils;

public class BookViewHolderV0 extends BookViewHolder {
    protected int m_colorBack = 0;

    public BookViewHolderV0(View view, Typeface typefaceTitle, Typeface typefaceText) {
        super( view, typefaceTitle, typefaceText);
        // Runs after super, because llItem is only found in the base constructor.
        m_colorBack = WidgetUtils.getBackgroundColor( llItem);
    }

    @Override
    public void setContent(final Context context, BookInfo bookInfo, @NonNull BookViewFlags bookViewFlags, int width) {
        // super runs first so m_bookInfo is assigned before the authors are read below.
        super.setContent( context, bookInfo, bookViewFlags, width);

        String authorLabelFormat = context.getResources().getString(R.string.format_author_label);
        tvAuthors.setText(String.format(authorLabelFormat, m_bookInfo.authors));
    }

    @Override
    protected void setCover( final Context context) {
        BookUtils.loadBookCover(context, m_bookInfo, ivCover, true, false, null);
    }

    @Override
    protected void setFlags() {
        // GONE, so a missing badge takes no space in this layout.
        ivNew.setVisibility(m_bookViewFlags.is( BookViewFlags.F.New) ? View.VISIBLE : View.GONE);
        // The check mark needs both the MarkRead flag and a downloaded book. An undownloaded book
        // never gets one.
        if( m_bookViewFlags.is( BookViewFlags.F.MarkRead) && BookUtils.isBookDownloaded(m_bookInfo)) {
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
        }
        else {
            // All zeros clear the drawables, so a recycled cell does not keep the previous book's
            // check mark.
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    protected void push(final Context context) {
        llItem.setBackgroundColor(ContextCompat.getColor(context, R.color.itemBackPushedV0));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Restores the color captured in the constructor, not a fixed resource.
                llItem.setBackgroundColor(m_colorBack);
            }
        }, 200);
    }
}
