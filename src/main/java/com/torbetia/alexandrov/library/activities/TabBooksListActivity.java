/*
 * Hosts the book list fragments in a ViewPager driven by a TabLayout, and backs each page with one
 * BookInfoArray from m_arrayBookInfos. The constructor builds those arrays before onCreate sizes
 * the pager adapter from them. Tab taps and page swipes keep each other in step through the two
 * listeners. updateFragmentBookLists maintains only the first array, from m_bookInfos, so pages
 * that share that array all see the same list. Fragment lookups go through the pager adapter's
 * position map, so a page with no live fragment yields null.
 */
package com.torbetia.alexandrov.library.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.TabBooksListPagerAdapter;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.utils.BookUtils;

public abstract class TabBooksListActivity extends BooksListActivity
{
    protected TabBooksListPagerAdapter m_pagerAdapter;
    protected ViewPager m_viewPager;
    protected TabLayout m_tabLayout;

    protected BookInfoArray[] m_arrayBookInfos;

    /**
     * sizeFragmentArray sets the page count. When isShareArrays is true, every slot refers to one
     * BookInfoArray, so a change made to page 0's list shows on every page. When it is false, each
     * page gets its own empty array.
     */
    protected TabBooksListActivity(int sizeFragmentArray, boolean isShareArrays)
    {
        super();
        m_arrayBookInfos = new BookInfoArray[sizeFragmentArray];
        if(isShareArrays)
        {
            BookInfoArray arrayBookInfo = new BookInfoArray();
            for(int cnt = 0; cnt < sizeFragmentArray; cnt++)
            {
                m_arrayBookInfos[cnt] = arrayBookInfo;
            }
        }
        else
        {
            for(int cnt = 0; cnt < sizeFragmentArray; cnt++)
            {
                m_arrayBookInfos[cnt] = new BookInfoArray();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        // This listener covers only tab to pager; the pager to tab direction is wired by the
        // TabLayoutOnPageChangeListener added below.
        m_tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                m_viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        });

        // The adapter's page count comes from m_arrayBookInfos.length, so the constructor must
        // already have filled the array.
        m_pagerAdapter = new TabBooksListPagerAdapter(getSupportFragmentManager(), m_arrayBookInfos.length);
        m_viewPager = (ViewPager) findViewById(getFragmentContainerResId());
        m_viewPager.setAdapter(m_pagerAdapter);
        m_viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(m_tabLayout));

        // Keeps every page alive offscreen; for example, 3 pages give a limit of 2. Swiping then
        // never destroys a fragment, so getFragment keeps finding each page in the adapter's map.
        m_viewPager.setOffscreenPageLimit(m_arrayBookInfos.length - 1);
    }

    @Override
    protected boolean updateFragmentBookLists(BookInfo bookInfoChanged)
    {
        boolean isListChanged = false;
        boolean hideReadBooks = (Boolean)getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_HIDE_READ_BOOKS);

        // Only page 0's array is updated here; another page's list changes only if it shares this
        // array.
        BookInfoArray arrayBookInfoUnreadNotReading = m_arrayBookInfos[0];

        for (BookInfo bookInfo : m_bookInfos)
        {
            // With hiding on, a read or in-progress book is removed, and a successful remove marks
            // a change. With hiding off, this branch is never taken, so books are only added.
            if(hideReadBooks && (bookInfo.isRead() || BookUtils.isBookReading(bookInfo)))
            {
                if(arrayBookInfoUnreadNotReading.remove(bookInfo))
                {
                    isListChanged = true;
                }
            }
            else
            {
                if (!arrayBookInfoUnreadNotReading.contains(bookInfo))
                {
                    arrayBookInfoUnreadNotReading.add(bookInfo);
                    isListChanged = true;
                }
                else
                {
                    // A book already in the list is written back at its own index only when it is
                    // the very object passed as bookInfoChanged. This does not set isListChanged.
                    if(bookInfo == bookInfoChanged)
                    {
                        int index = arrayBookInfoUnreadNotReading.indexOf(bookInfo);
                        arrayBookInfoUnreadNotReading.set(index, bookInfo);
                    }
                }
            }
        }
        // True only when at least one book was added to or removed from page 0's array.
        return isListChanged;
    }

    @Override
    protected BookInfoArray getFragmentBookList(int fragmentPos)
    {
        return m_arrayBookInfos[fragmentPos];
    }

    @Override
    protected void showListFragment(ListFragment.FragmentType fragmentType)
    {
        // getFragmentPosition returns -1 when no page has this type.
        int pos = m_pagerAdapter.getFragmentPosition(fragmentType);
        m_viewPager.setCurrentItem(pos);
    }

    @Override
    protected ListFragment getListFragment()
    {
        ListFragment result = null;
        // Any exception, such as when this is called before onCreate has set the adapter and
        // pager, is printed and null is returned.
        try
        {
            result = m_pagerAdapter.getFragment(m_viewPager.getCurrentItem());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    protected void enumerateFragments(IFragmentEnumerator enumerator)
    {
        for(int cnt = 0; cnt < m_pagerAdapter.getCount(); cnt++)
        {
            ListFragment listFragment = m_pagerAdapter.getFragment(cnt);
            // A page whose fragment has not been instantiated, or was destroyed, has no map entry
            // and is skipped.
            if(listFragment != null)
            {
                enumerator.enumerate(listFragment);
            }
        }
    }
}
