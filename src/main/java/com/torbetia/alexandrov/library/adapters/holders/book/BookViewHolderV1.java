/*
 * Newer book card. It adds the number in a cycle, the cycle or series name, a progress bar, a read
 * mark and an overflow menu button. The cover is clipped to the shape of a background drawable and
 * may be blurred, depending on the MarkRead flag, read state and download state. setFlags hides
 * views as INVISIBLE rather than GONE, so every card keeps the same layout. setProgress adds a
 * progress fraction to the base page text.
 */
package com.torbetia.alexandrov.library.adapters.holders.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.widgets.ProgressView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class BookViewHolderV1 extends BookViewHolder {
    protected TextView tvNumberInCycle;
    protected TextView tvCycle;
    protected ProgressView vProgress;
    protected ImageView ivRead;
    protected ImageView ivMenu;

    public BookViewHolderV1(View view, Typeface typefaceTitle, Typeface typefaceText) {
        super( view, typefaceTitle, typefaceText);

        tvNumberInCycle = (TextView) view.findViewById( R.id.tv_number_in_cycle);
        tvCycle = (TextView) view.findViewById( R.id.tv_cycle);
        vProgress = (ProgressView)view.findViewById( R.id.v_progress);
        ivRead = (ImageView)view.findViewById( R.id.iv_read);
        ivMenu = (ImageView)view.findViewById(R.id.iv_menu);
        // The menu view itself is passed as the anchor so the listener can place a popup against
        // it.
        ivMenu.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( m_listener != null) {
                    m_listener.onBookMenuOpen( ivMenu, BookViewHolderV1.this);
                }
            }
        });
    }

    @Override
    public void onBookChanged(BookInfo bookInfo) {
        super.onBookChanged(bookInfo);
        // The cover is reloaded because read state feeds blurCover. The context comes from a
        // child view because none is passed in.
        setCover( ivRead.getContext());
    }

    @Override
    public void setContent(final Context context, BookInfo bookInfo, @NonNull BookViewFlags bookViewFlags, int width) {
        super.setContent( context, bookInfo, bookViewFlags, width);

        // Set every time, while setFlags decides whether it is shown.
        tvNumberInCycle.setText(String.valueOf(bookInfo.cycleNumber));
        tvAuthors.setText(m_bookInfo.authors);
        // Null-checked because this layout may lack a cycle view.
        if( tvCycle != null) {
            // An empty cycle falls back to the series name; a null cycle throws
            // NullPointerException.
            if( !bookInfo.cycle.isEmpty())
                tvCycle.setText( bookInfo.cycle);
            else
                tvCycle.setText( bookInfo.series);
        }
    }

    @Override
    protected void setCover( final Context context) {
        // The placeholder goes in first so a recycled card does not show the previous book's cover
        // while loading.
        ivCover.setImageResource(R.drawable.item_v1_image_background);

        boolean blurCover = false;
        // Not downloaded: blur only if MarkRead is set and the book is read. Downloaded: blur
        // whenever MarkRead is set.
        if( !BookUtils.isBookDownloaded( m_bookInfo)) {
            blurCover = m_bookViewFlags.is( BookViewFlags.F.MarkRead) && m_bookInfo.isRead();
        }
        else {
            blurCover = m_bookViewFlags.is( BookViewFlags.F.MarkRead);
        }

        BookUtils.loadBookCover(context, m_bookInfo, ivCover, true, blurCover, new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Bitmap b = null;
                try {
                    // A blank bitmap of the same size and config receives the mask and then the
                    // cover.
                    b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                    Canvas canvas = new Canvas(b);
                    Paint paint = new Paint();
                    Drawable mask = context.getResources().getDrawable(R.drawable.item_v1_image_background);
                    mask.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    mask.draw(canvas);
                    // SRC_IN keeps cover pixels only where the mask is drawn, so the cover takes
                    // the mask's shape and alpha.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                } catch (OutOfMemoryError e) {
                    b = bitmap;
                }
                ivCover.setImageBitmap(b);
            }

            // On failure the placeholder set above stays in place.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });
    }

    @Override
    protected void setFlags() {
        // INVISIBLE keeps the space, so cards stay aligned whether or not the badge shows.
        ivNew.setVisibility(m_bookViewFlags.is( BookViewFlags.F.New) ? View.VISIBLE : View.INVISIBLE);
        tvNumberInCycle.setVisibility( m_bookViewFlags.is(BookViewFlags.F.ShowCycleNumber) ? View.VISIBLE : View.INVISIBLE);
        // MarkRead controls the menu button, progress bar and read mark together.
        if( m_bookViewFlags.is( BookViewFlags.F.MarkRead)) {
            ivMenu.setVisibility( View.VISIBLE);
            if( m_bookInfo.isRead()) {
                vProgress.setVisibility(View.INVISIBLE);
                ivRead.setVisibility(View.VISIBLE);
            }
            else {
                // An unread book shows progress only when downloaded.
                vProgress.setVisibility(BookUtils.isBookDownloaded(m_bookInfo) ? View.VISIBLE : View.INVISIBLE);
                ivRead.setVisibility(View.INVISIBLE);
            }
        }
        else {
            vProgress.setVisibility(View.INVISIBLE);
            ivRead.setVisibility(View.INVISIBLE);
            ivMenu.setVisibility( View.INVISIBLE);
        }
    }

    @Override
    protected void setProgress(Book book) {
        super.setProgress(book);
        float progress = 0;
        if (book != null) {
            // Cast to float before dividing to avoid integer division. Page index 49 of 200 gives
            // 50 / 200 = 0.25. A page count of 0 gives Infinity rather than an exception.
            progress = (float) (book.getPageNumber(book.getStartOffset()) + 1) / book.getPagesCount();
        }
        vProgress.setValue(progress);
    }

    @Override
    protected void push( final Context context) {
        llItem.setBackgroundColor( context.getResources().getColor(R.color.itemBackPushedV1));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Restores the fixed itemBackV1 color, not a color captured from the view.
                llItem.setBackgroundColor( context.getResources().getColor(R.color.itemBackV1));
            }
        }, 200);
    }
}
