/*
 * Series-grouped book list that also follows the show-cycles library setting. A SeriesListAdapter
 * made in onCreate is attached to a vertical RecyclerView. While the view exists, the fragment
 * listens to the settings manager, and a change to that setting redraws all rows so that
 * fillViewFlags is applied again; it adds ShowCycleNumber when the setting is true. Sorting uses
 * the Series ascending flag.
 */
package com.torbetia.alexandrov.library.fragments.book;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.SeriesListAdapter;
import com.torbetia.alexandrov.library.adapters.holders.book.BookViewFlags;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;

public class SeriesListFragment extends ListFragment
											implements LibrarySettingsManager.ISettingsListener
{
    private RecyclerView rvSeries;

    @Override
	public void onCreate(@Nullable Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		
    	m_adapter = new SeriesListAdapter(this, getBookListListener());
    }

	@Nullable
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View rootView = inflater.inflate(R.layout.fragment_series_list, container, false);

		LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
		// Registered once per view and removed in onDestroyView, so the manager holds the fragment
		// only while there are rows to refresh.
		settingsManager.registerSettingsListener(this);

		rvSeries = rootView.findViewById(R.id.rv_series);
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		rvSeries.setLayoutManager(layoutManager);
		
		rvSeries.setAdapter(m_adapter);
    	
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
		// Done before super.onDestroyView, pairing with the registration in onCreateView.
		settingsManager.unregisterSettingsListener(this);

		super.onDestroyView();
	}

	@Override
	public void onSettingChanged(String settingName)
	{
		// Other settings are ignored; only this one changes the flags filled below.
		if (settingName.equals(LibrarySettingsManager.SETTINGS_NAME_SHOW_CYCLES_LIBRARY))
		{
			m_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public BookViewFlags fillViewFlags(@Nullable BookInfo bookInfo, BookViewFlags bookViewFlags)
	{
		bookViewFlags = super.fillViewFlags(bookInfo, bookViewFlags);

		LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
		// The stored value is cast and unboxed, so it must be a non-null Boolean.
		if ((Boolean)settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_SHOW_CYCLES_LIBRARY))
		{
			bookViewFlags.set(BookViewFlags.F.ShowCycleNumber);
		}
		return bookViewFlags;
	}

	@Override
	public void sort()
	{
		((SeriesListAdapter)m_adapter).sort(getBookListActivity().isSortAsc(FragmentType.Series));
	}

    public static SeriesListFragment newInstance(int number)
    {
        // The number travels in the arguments, which ListFragment.onCreate reads back.
        Bundle bundle = putArgument(number);

        SeriesListFragment fragment = new SeriesListFragment();
        fragment.setArguments(bundle);
        
        return fragment;
    }
}
