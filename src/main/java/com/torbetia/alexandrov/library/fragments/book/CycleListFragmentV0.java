/*
 * Lists books grouped by cycle through a CycleListAdapter on a vertical RecyclerView, sorted by
 * the Cycle ascending flag from the activity. It also puts the cycle number on every book row by
 * adding ShowCycleNumber to whatever flags the base class fills in.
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
import com.torbetia.alexandrov.library.adapters.CycleListAdapter;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.model.data.BookInfo;

public class CycleListFragmentV0 extends ListFragment
{
    private RecyclerView rvCycles;

    @Override
	public void onCreate(@Nullable Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
    	// One adapter per fragment instance; onCreateView may attach it to a fresh RecyclerView
    	// more than once.
    	m_adapter = new CycleListAdapter(this, getBookListListener());
    }

	@Nullable
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View rootView = inflater.inflate(R.layout.fragment_cycle_list, container, false);

		rvCycles = rootView.findViewById(R.id.rv_cycles);
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		rvCycles.setLayoutManager(layoutManager);
		
		rvCycles.setAdapter(m_adapter);
    	
		return rootView;
	}

	@Override
	public BookViewFlags fillViewFlags(@Nullable BookInfo bookInfo, BookViewFlags bookViewFlags)
	{
		// Base flags are filled first and the cycle-number flag is added on top, so it is set
		// whatever bookInfo is, including null, which this override never reads.
		bookViewFlags = super.fillViewFlags(bookInfo, bookViewFlags);
		bookViewFlags.set(BookViewFlags.F.ShowCycleNumber);
		return bookViewFlags;
	}

	/**
	 * The direction comes only from the Cycle entry; no other sort setting is consulted.
	 */
	@Override
	public void sort()
	{
		((CycleListAdapter)m_adapter).sort(getBookListActivity().isSortAsc(FragmentType.Cycle));
	}

    public static CycleListFragmentV0 newInstance(int number)
    {
        Bundle bundle = putArgument(number);

        CycleListFragmentV0 fragment = new CycleListFragmentV0();
        fragment.setArguments(bundle);
        
        return fragment;
    }
}
