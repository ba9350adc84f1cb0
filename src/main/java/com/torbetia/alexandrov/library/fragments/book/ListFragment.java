/*
 * Shared base for the book, author, cycle and series lists. It keeps the full array given to
 * setBookList. search() either passes that array straight to the adapter or hands a copy to a
 * BookInfoSearchTask filtered by the activity's search type and text, and both paths end with the
 * subclass's sort(). Subclasses create m_adapter in onCreate after calling super, and the host
 * must be a BooksListActivity implementing IBookListListener.
 */
package com.torbetia.alexandrov.library.fragments.book;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.torbetia.alexandrov.library.activities.BooksListActivity;
import com.torbetia.alexandrov.library.adapters.LibraryAdapter;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BookInfoSearchTask;

public abstract class ListFragment extends BaseFragment
													implements BookInfoSearchTask.IBookInfoSearchListener
{
	protected static final String ARG_FRAGMENT_NUMBER = "number";
	
    protected LibraryAdapter m_adapter;
    /**
     * Unfiltered list last given to setBookList; search results never replace it, so each new
     * query starts from the full set.
     */
    protected BookInfoArray m_array;
	/**
	 * Non-null only while a search runs; cleared when it ends or the fragment is destroyed.
	 */
	protected BookInfoSearchTask m_searchTask;

	protected int m_number;

	public interface IBookListListener extends IFragmentListener
	{
		BookViewFlags fillViewFlags(ListFragment fragment, @Nullable BookInfo bookInfo, BookViewFlags bookViewFlags);
		void onBookSelected(BookInfo bookInfo);
		void onBookMenuOpen(View btnMenu, BookInfo bookInfo);
	}

	public enum FragmentType
	{
		Book,
		Author,
		Cycle,
		Series
	}

    public ListFragment()
    {
    	m_array = new BookInfoArray();
    	m_searchTask = null;
    }

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			m_listener = (IBookListListener) context;
		}
		catch (ClassCastException e)
		{
			// Rethrown with a message naming the context, so a host without the interface fails at
			// attach with a readable error.
			throw new ClassCastException(context.toString() + " must implement IBookListListener");
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Arguments come from putArgument in the subclasses' newInstance; a fragment created
		// without them fails here.
		m_number = getArguments().getInt(ARG_FRAGMENT_NUMBER);
	}

	@Override
	public void onDestroy()
	{
		if (m_searchTask != null)
		{
			// true allows running work to be interrupted, unlike search(), which passes false.
			m_searchTask.cancel(true);
			m_searchTask = null;
		}
		
		super.onDestroy();
	}

	public int getNumber() {
		return m_number;
	}

    public void setBookList(BookInfoArray bookInfos)
    {
    	m_array.clear();
    	m_array.addAll(bookInfos);
    	
    	// Re-applies the current search to the new data, so the adapter is refilled from it.
    	search();
    }

	public void refreshBook(BookInfo bookInfo)
	{
		m_adapter.refreshBook(bookInfo);
	}
    
    public BookViewFlags fillViewFlags(@Nullable BookInfo bookInfo, BookViewFlags bookViewFlags)
    {
    	return bookViewFlags;
    }
    
	public void search()
	{
		if (m_searchTask != null)
		{
			// The previous task is cancelled without interruption; its reference is replaced
			// below.
			m_searchTask.cancel(false);
		}

		BookInfoSearchTask.SearchType searchType = getBookListActivity().getSearchType();
		String searchText = getBookListActivity().getSearchText();
		
		// No search type or empty text means no filtering, and the full array goes to the adapter
		// at once; searchText must be non-null here.
		if ((searchType == BookInfoSearchTask.SearchType.no) || searchText.isEmpty())
		{
			m_adapter.setBooks(m_array);
			sort();
		}
		else
		{
			// The task reads a copy on its own thread, as m_array is refilled and sorted here.
			BookInfoArray source = new BookInfoArray();
			source.addAll(m_array);
			m_searchTask = new BookInfoSearchTask(searchText, searchType, this);
			m_searchTask.execute(source);
		}
	}

	@Override
	public void onBookInfoSearchEnd(BookInfoArray bookInfos)
	{
		// Cleared first so onDestroy and the next search() see no running task.
		m_searchTask = null;
		
		m_adapter.setBooks(bookInfos);
		sort();
	}
	
	protected IBookListListener getBookListListener()
	{
		return (IBookListListener)m_listener;
	}
	
	protected BooksListActivity getBookListActivity()
	{
		return (BooksListActivity) getActivity();
	}

	protected static Bundle putArgument(int number)
	{
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_FRAGMENT_NUMBER, number);

        return bundle;
	}

	public static ListFragment createFragment(FragmentType fragmentType, int number)
	{
		ListFragment fragment;
		switch (fragmentType)
		{
			// default sits on the Book case, so any unmatched type yields a book list.
			default:
			case Book:
				fragment = BookListFragment.newInstance(number);
				break;
			case Author:
				fragment = AuthorListFragmentV0.newInstance(number);
				break;
			case Cycle:
				fragment = CycleListFragmentV0.newInstance(number);
				break;
			case Series:
				fragment = SeriesListFragment.newInstance(number);
				break;
		}

		return fragment;
	}

	public abstract void sort();
}
