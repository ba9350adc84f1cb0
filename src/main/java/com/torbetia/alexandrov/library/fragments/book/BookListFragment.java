/*
 * Chooses which book-list variant to create; version is fixed at 1, so newInstance returns a
 * BookListFragmentV1 carrying the given number.
 */
package com.torbetia.alexandrov.library.fragments.book;

public abstract class BookListFragment extends ListFragment
{
	public static BookListFragment newInstance(int number)
	{
		final int version = 1;

		BookListFragment fragment = null;
		switch (version)
		{
			case 1:
				fragment = BookListFragmentV1.newInstance(number);
				break;
			default:
				fragment = BookListFragmentV0.newInstance(number);
				break;
		}

        return fragment;
    }
}
