/*
 * Searches a list of books on a background thread and hands the matches to a listener on the UI
 * thread. The constructor takes the search text and mode, and execute takes the source list.
 * doInBackground splits the text into author names or words and collects books whose authors match
 * each name, widening once to co-authors of the books it finds. In non-author modes it also adds
 * books whose title contains a word, and the result holds each book once, in the order found.
 */
package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;

import java.util.ArrayList;
import java.util.HashSet;

public class BookInfoSearchTask extends AsyncTask<BookInfoArray, Void, BookInfoArray>
{
    public interface IBookInfoSearchListener
    {
        void onBookInfoSearchEnd(BookInfoArray result);
    }

    private String m_searchText;
    private SearchType m_searchType;

    private IBookInfoSearchListener m_listener;

    public BookInfoSearchTask(String searchText, SearchType searchType,@NonNull IBookInfoSearchListener listener)
    {
        m_searchText=searchText;
        m_searchType=searchType;
        m_listener=listener;
    }

    @Override
    public void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected BookInfoArray doInBackground(BookInfoArray... bookInfoArrays)
    {
        // Only the first array passed to execute is searched.
        BookInfoArray source=bookInfoArrays[0];
        BookInfoArray res=new BookInfoArray();

        ArrayList<String> searchNames;
        switch (m_searchType)
        {
            case Author:
                searchNames=splitAuthors(m_searchText);
                break;
            default:
                searchNames=new ArrayList<>();
                // Text search splits on spaces and strips non-word characters, so "War and Peace!"
                // gives "war", "and", "peace". A word left empty would match every book and is
                // skipped.
                String[] ar=m_searchText.split(" ");
                for (int i=0;i<ar.length;i++)
                {
                    String word=ar[i].replaceAll("\\W","").toLowerCase();
                    if (!word.isEmpty())
                        searchNames.add(word);
                }
                break;
        }

        for (String name:searchNames)
        {
            // Every name, a plain text word included, goes through the author search with
            // co-author expansion before the title check.
            searchAuthor(source,res,name,true);

            if (m_searchType!=SearchType.Author)
            {
                for (BookInfo bi:source)
                {
                    // The contains checks keep a book matched by several names, or by both author
                    // and title, from being added twice.
                    if (bi.title.toLowerCase().contains(name) && !res.contains(bi))
                        res.add(bi);
                }
            }
        }

        return res;
    }

    @Override
    protected void onPostExecute(BookInfoArray bookInfos)
    {
        super.onPostExecute(bookInfos);

        if (m_listener!=null)
            m_listener.onBookInfoSearchEnd(bookInfos);
    }

    private ArrayList<String> splitAuthors(String sAuthor)
    {
        ArrayList<String> res=new ArrayList<>();
        // The authors string is comma separated, so "A. Ivanov, P. Petrov" gives "a. ivanov" and
        // "p. petrov". An empty name, as after a trailing comma, would match every book and is
        // skipped.
        String[] ar=sAuthor.split(",");
        for (int i=0;i<ar.length;i++)
            if (!ar[i].trim().isEmpty())
                res.add(ar[i].trim().toLowerCase());

        return res;
    }

    private void searchAuthor(BookInfoArray src, BookInfoArray dst, String sAuthor, boolean bSearchCoAuthors)
    {
        // Co-authors are gathered in a set so each name is searched once per call; for example,
        // searching "ivanov" hits a book by "A. Ivanov, P. Petrov", the set gets "a. ivanov" and
        // "p. petrov", and only "p. petrov" is searched again.
        HashSet<String> coauthors=new HashSet<>();
        for (BookInfo bi : src)
        {
            if (bi.authors.toLowerCase().contains(sAuthor))
            {
                if (!dst.contains(bi))
                    dst.add(bi);

                if (bSearchCoAuthors)
                    coauthors.addAll(splitAuthors(bi.authors));
            }
        }

        for (String ca:coauthors)
        {
            // Names that contain the searched one are skipped because they match the same books,
            // and the recursive call passes false so expansion stops after one level of
            // co-authors.
            if (!ca.contains(sAuthor))
                searchAuthor(src,dst,ca,false);
        }
    }

    public enum SearchType
    {
        no,
        Text,
        Author
    }
}
