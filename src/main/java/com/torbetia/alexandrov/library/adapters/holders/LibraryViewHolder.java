/*
 * Base for the library's RecyclerView holders, adding a hook through which an updated BookInfo is
 * pushed into a row.
 */
package com.torbetia.alexandrov.library.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbetia.alexandrov.library.model.data.BookInfo;

public abstract class LibraryViewHolder extends RecyclerView.ViewHolder {
    public LibraryViewHolder(View itemView) {
        super(itemView);
    }
    public abstract void onBookChanged(BookInfo bookInfo);
}
