/*
 * Provides a base class for fragments that report to their host activity. onAttach requires the
 * context to implement IFragmentListener and otherwise fails with a ClassCastException naming the
 * context, and once the activity is created the fragment passes itself to onFragmentCreated.
 */
package com.torbetia.alexandrov.library.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
    /**
     * Set in onAttach, so it is null until the fragment is attached.
     */
    protected IFragmentListener m_listener;

    public BaseFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            m_listener = (IFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IFragmentListener");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        m_listener.onFragmentCreated(this);
    }

    public interface IFragmentListener {
        void onFragmentCreated(BaseFragment fragment);
    }

}
