/*
 * Flat book list built on BookListAdapter and the v0 layout, shown in a vertical RecyclerView. The
 * adapter is made once per fragment in onCreate and reattached to each new view. sort() reads the
 * ascending flag for the Book type and the activity's sort type, then calls the adapter's matching
 * date or title sort.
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
import com.torbetia.alexandrov.library.adapters.BookListAdapter;

public class BookListFragmentV0 extends BookListFragment
{
    @Override
	public void onCreate(@Nullable Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
    	m_adapter = new BookListAdapter(this, getBookListListener());
    }

	@Nullable
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View rootView = inflater.inflate(R.layout.fragment_book_list_v0, container, false);
		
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
		// The sort type picks the key, and asc, read once above, sets the direction for either
		// key.
		switch (getBookListActivity().getSortType())
		{
			case Date:
				((BookListAdapter)m_adapter).sortByDate(asc);
				break;
			case Title:
				((BookListAdapter)m_adapter).sortByTitle(asc);
				break;
		}
	}

    /**
     * Stores number in the arguments bundle, which ListFragment.onCreate reads back into m_number.
     */
    public static BookListFragmentV0 newInstance(int number)
    {
        Bundle bundle = putArgument(number);
        
        BookListFragmentV0 fragment = new BookListFragmentV0();
        fragment.setArguments(bundle);
        
        return fragment;
    }
}
