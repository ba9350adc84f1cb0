/*
 * A FragmentPagerAdapter whose pages are ListFragments created from a fixed-length array of
 * per-position FragmentTypes. Fragments are tracked by position in m_map, so callers can fetch the
 * live one. destroyItem also removes the fragment from the manager. getItemPosition returns
 * POSITION_NONE, so notifyDataSetChanged after setFragmentTypes makes the pager destroy its pages
 * and instantiate them again.
 */
package com.torbetia.alexandrov.library.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.fragments.book.ListFragment;

import java.util.HashMap;
import java.util.Map;

public class TabBooksListPagerAdapter extends FragmentPagerAdapter
{
    private FragmentManager m_fragmentManager;
    private ListFragment.FragmentType[] m_types;
    /**
     * Live fragments by position, filled by instantiateItem, which also finds the fragments that
     * the fragment manager restored without getItem, and cleared by destroyItem.
     */
    private Map<Integer, ListFragment> m_map = new HashMap<>();

    public TabBooksListPagerAdapter(FragmentManager fm, int size)
    {
        super(fm);
        m_fragmentManager = fm;
        // The slots stay null until setFragmentTypes fills them.
        m_types = new ListFragment.FragmentType[size];
    }


    @Override
    public int getCount()
    {
        return m_types.length;
    }

    @Override
    public Fragment getItem(int position)
    {
        // The position is passed along with the type when the fragment is created.
        ListFragment fragment = ListFragment.createFragment(m_types[position], position);
        m_map.put(position, fragment);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        ListFragment fragment = (ListFragment) super.instantiateItem(container, position);
        m_map.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        super.destroyItem(container, position, object);
        // The base class only detaches the fragment. Removing it makes the next instantiateItem
        // create a new one through getItem, so a changed type takes effect. getFragment reads
        // m_map, so this must run before the entry is removed.
        m_fragmentManager.beginTransaction().remove(getFragment(position)).commitNow();
        m_map.remove(position);
    }

    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

    public ListFragment getFragment(int index)
    {
        return m_map.get(index);
    }

    public int getFragmentPosition(ListFragment.FragmentType fragmentType)
    {
        // Returns -1 when no slot has the type; when types repeat, the first match wins.
        int result = -1;
        for(int cnt = 0; cnt < m_types.length; cnt++)
        {
            if(fragmentType == m_types[cnt])
            {
                result = cnt;
                break;
            }
        }
        return result;
    }

    public void setFragmentTypes(ListFragment.FragmentType[] types)
    {
        boolean isChanged = false;
        // Only the overlapping slots are copied; for example, 3 slots and 2 types update slots 0
        // and 1 and leave slot 2. The adapter notifies only if a slot changed, so passing the same
        // types does not rebuild the pages.
        for(int cnt = 0; cnt < m_types.length && cnt < types.length; cnt++)
        {
            if(m_types[cnt] != types[cnt])
            {
                m_types[cnt] = types[cnt];
                isChanged = true;
            }
        }

        if(isChanged)
        {
            notifyDataSetChanged();
        }
    }
}
