/*
 * Row-style book list: a BookRowAdapter created once in onCreate is bound to the v1 layout's
 * vertical RecyclerView whenever the view is built. It is the variant that
 * BookListFragment.newInstance hands out. sort() takes the Book ascending flag and the activity's
 * sort type and dispatches to the adapter's date or title sort.
 */
package com.torbetia.alexandrov.library.fragments.book;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.BookRowAdapter;

public class BookListFragmentV1 extends BookListFragment
{
    @Override
	public void onCreate(@Nullable Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
    	// Created after super.onCreate so the listener cast from the activity in onAttach is
    	// available to the adapter.
    	m_adapter = new BookRowAdapter(this, getBookListListener());
    }

	@Nullable
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View rootView = inflater.inflate(R.layout.fragment_book_list_v1, container, false);
		
		RecyclerView rvBooks = rootView.findViewById(R.id.rv_books);
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		rvBooks.setLayoutManager(layoutManager);
		
		rvBooks.setAdapter(m_adapter);
    	
		return rootView;
	}

	@Override
	public void sort()
	{
		boolean asc = getBookListActivity().isSortAsc(FragmentType.Book);
		// The flag is fetched once so both keys share the same direction.
		switch (getBookListActivity().getSortType())
		{
			case Date:
				((BookRowAdapter)m_adapter).sortByDate(asc);
				break;
			case Title:
				((BookRowAdapter)m_adapter).sortByTitle(asc);
				break;
		}
	}

    public static BookListFragmentV1 newInstance(int number)
    {
        Bundle bundle = putArgument(number);
        
        BookListFragmentV1 fragment = new BookListFragmentV1();
        fragment.setArguments(bundle);
        
        return fragment;
    }
}
