/*
 * Groups a book list into named rows for a RecyclerView. setBooks asks getGroupNames for each
 * book's names and gathers the books into one group per distinct name, in first-seen order. It
 * then passes the full list on to LibraryAdapter. sort orders the groups by their own compareTo
 * and each group's books by sortGroup. Each row binds one group through AuthorViewHolderV0.
 * Subclasses change the grouping and the in-group order by overriding getGroupNames and sortGroup.
 */
package com.torbetia.alexandrov.library.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.holders.author.AuthorViewHolder;
import com.torbetia.alexandrov.library.adapters.holders.author.AuthorViewHolderV0;
import com.torbetia.alexandrov.library.fragments.book.ListFragment;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Books grouped under a name: one row per group, which opens to its books. This adapter groups by
 * author, a book under each of its authors; subclasses group by other names.
 */
public class AuthorListAdapter extends LibraryAdapter<AuthorViewHolder> {
    /**
     * One entry per distinct name; replaced on each setBooks and reordered in place by sort.
     */
    protected ArrayList<AuthorViewHolder.Author> m_groups = new ArrayList<>();
    private Typeface m_typefaceTitle;

    public AuthorListAdapter(ListFragment fragment, ListFragment.IBookListListener listener) {
        super(fragment, listener);
        // The title typeface is fetched once here and shared by every row holder.
        m_typefaceTitle = StyleManager.getInstance(fragment.getContext()).getTypeface(40);
    }

    /**
     * The names a book is listed under.
     */
    protected String[] getGroupNames(BookInfo bookInfo) {
        // Example: "A. One, B. Two" splits into "A. One" and " B. Two", and trimming makes the
        // second "B. Two", so the book is filed under both names. An empty authors string gives
        // one empty name.
        String[] authors = bookInfo.authors.split(",");
        for (int cnt = 0; cnt < authors.length; cnt++) {
            authors[cnt] = authors[cnt].trim();
        }
        return authors;
    }

    /**
     * Orders the books inside a group.
     */
    protected void sortGroup(BookInfoArray books, boolean asc) {
        books.sortByTitle(asc);
    }

    @Override
    public void setBooks(BookInfoArray books) {
        // LinkedHashMap keeps groups in the order their names first appear, so before any sort the
        // rows follow the book order; names match exactly, so any difference in spelling makes a
        // separate group.
        LinkedHashMap<String, AuthorViewHolder.Author> groups = new LinkedHashMap<>();
        for (BookInfo bookInfo : books) {
            for (String name : getGroupNames(bookInfo)) {
                AuthorViewHolder.Author group = groups.get(name);
                if (group == null) {
                    group = new AuthorViewHolder.Author(name, new BookInfoArray());
                    groups.put(name, group);
                }
                // The same BookInfo object goes into every group that names it, so one book can
                // show in several rows.
                group.bookInfos.add(bookInfo);
            }
        }
        m_groups = new ArrayList<>(groups.values());
        // Grouping runs first; the parent still receives the whole, ungrouped list.
        super.setBooks(books);
    }

    @SuppressWarnings("unchecked")
    public void sort(boolean asc) {
        // Descending order is made by reversing the ascending sort; the books inside each group
        // then follow the same direction.
        Collections.sort(m_groups);
        if (!asc) {
            Collections.reverse(m_groups);
        }
        for (AuthorViewHolder.Author group : m_groups) {
            sortGroup(group.bookInfos, asc);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Rows are groups, not books, so the count is the number of distinct names.
        return m_groups.size();
    }

    @Override
    public AuthorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AuthorViewHolderV0(m_fragment,
                LayoutInflater.from(m_fragment.getContext()).inflate(R.layout.item_author_v0, parent, false),
                m_typefaceTitle, m_listener);
    }

    @Override
    public void onBindViewHolder(AuthorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The parent binds first, then the row gets its group.
        holder.setContent(m_groups.get(position));
    }
}
