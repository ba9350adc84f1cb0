/*
 * Lists every stored bookmark and lets the user open one in the reader or delete it after
 * confirming. Bookmarks are loaded once from the database in onCreate and handed to the adapter,
 * which calls back here on click and long click. Deletions update both the database and the
 * adapter, so the list stays in step without reloading.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookmarkListAdapter;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.db.BookmarkDbHelper;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.BookmarkArray;
import com.torbetia.alexandrov.library.model.data.BookInfo;

public class BookmarksListActivity extends SidePanelTitlebarWallpaperActivity implements BookmarkListAdapter.IBookmarksListener {
	
	/**
	 * Holds the list on screen; onBookmarkLongClick removes deleted bookmarks from it directly.
	 */
	private BookmarkListAdapter mAdapter;
	private ListView mListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.content_bookmarks_list);
		
		setTitlebarTitle(R.string.title_bookmarks);
		
		BookmarkDbHelper bookmarkDbHelper = new BookmarkDbHelper();
		BookmarkArray bookmarks = bookmarkDbHelper.getAll();
		
		mAdapter  = new BookmarkListAdapter(this, bookmarks);
		mAdapter.setBookmarksListener(this);
		
		mListView = (ListView)findViewById(R.id.lv_bookmarks);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onBookmarkClick(Bookmark bookmark) {
		BookInfo bookInfo = bookmark.getBookInfo();
		// The bookmark's offset becomes the book's start offset and is written to the database
		// before the intent is built, because BookReadActivity looks the BookInfo up again through
		// BookInfoDbHelper.get.
		bookInfo.startOffset = bookmark.getOffset();
		
		BookInfoDbHelper bookInfoDbHelper = new BookInfoDbHelper();
		bookInfoDbHelper.set(bookInfo);
		
		Intent intent = BookReadActivity.getStartIntent(this, bookInfo);
		startActivity(intent);
	}

	@Override
	public boolean onBookmarkLongClick(final Bookmark bookmark) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_bookmark_confirm)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Deletion happens only on OK; the database row is removed first, then the
						// adapter entry.
						BookmarkDbHelper bookmarkDBHelper = new BookmarkDbHelper();
						bookmarkDBHelper.delete(bookmark);
						mAdapter.removeBookmark(bookmark);
					}
		       });
		builder.setNegativeButton(R.string.add_bookmark_cancel, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   dialog.dismiss();
			   }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		
		// Reports the long click as handled.
		return true;
	}
}
