/*
 * Shows books grouped by author. A single AuthorListAdapter, made once in onCreate from the
 * activity-backed listener, is attached to a vertical RecyclerView each time the view is built.
 * sort() orders it by the activity's ascending flag for the Author type. Data arrives through the
 * inherited setBookList and search path, which calls sort() after every refill.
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
import com.torbetia.alexandrov.library.adapters.AuthorListAdapter;

public class AuthorListFragmentV0 extends ListFragment
{
    private RecyclerView rvAuthors;

    @Override
	public void onCreate(@Nullable Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
    	// Built after super.onCreate, so the listener cast in onAttach and m_number are already
    	// set; the same adapter is reused if the view is recreated.
    	m_adapter = new AuthorListAdapter(this, getBookListListener());
    }

	@Nullable
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View rootView = inflater.inflate(R.layout.fragment_author_list, container, false);

		rvAuthors = rootView.findViewById(R.id.rv_authors);
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		rvAuthors.setLayoutManager(layoutManager);
		
		rvAuthors.setAdapter(m_adapter);
    	
		return rootView;
	}

	@Override
	public void sort()
	{
		((AuthorListAdapter)m_adapter).sort(getBookListActivity().isSortAsc(FragmentType.Author));
	}

    public static AuthorListFragmentV0 newInstance(int number)
    {
        Bundle bundle = putArgument(number);

        AuthorListFragmentV0 fragment = new AuthorListFragmentV0();
        fragment.setArguments(bundle);
        
        return fragment;
    }
}
