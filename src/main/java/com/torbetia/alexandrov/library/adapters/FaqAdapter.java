/*
 * A ListView adapter that shows question and answer pairs from the list given to the constructor,
 * held by reference. Each new row inflates item_faq, keeps its FaqViewHolder in the view tag, and
 * reuses that holder when the list hands the view back. The question and answer typefaces are
 * fetched once and shared by all holders.
 */
package com.torbetia.alexandrov.library.adapters;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.FaqActivity;
import com.torbetia.alexandrov.library.adapters.holders.FaqViewHolder;
import com.torbetia.alexandrov.library.manager.StyleManager;

import java.util.ArrayList;

public class FaqAdapter extends BaseAdapter
{
    private FaqActivity m_activity;
    private Typeface m_typefaceQuestion;
    private Typeface m_typefaceAnswer;
    private ArrayList<Pair<String, String>> m_faqs;

    public FaqAdapter(@NonNull FaqActivity context, @NonNull ArrayList<Pair<String, String>> faqs)
    {
        super();
        m_activity = context;
        m_faqs = faqs;
        m_typefaceQuestion = StyleManager.getInstance(m_activity).getTypeface(90);
        m_typefaceAnswer = StyleManager.getInstance(m_activity).getTypeface(91);
    }

    @Override
    public int getCount()
    {
        return m_faqs.size();
    }

    @Override
    public Pair<String, String> getItem(int position)
    {
        return m_faqs.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FaqViewHolder holder;
        // A recycled view is expected to carry the FaqViewHolder tag set here when it was created.
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(m_activity);
            convertView = inflater.inflate(R.layout.item_faq, parent, false);
            holder = new FaqViewHolder(convertView, m_typefaceQuestion, m_typefaceAnswer);
            convertView.setTag(holder);
        }
        else
        {
            holder = (FaqViewHolder) convertView.getTag();
        }

        Pair<String,String> faq = m_faqs.get(position);
        // Content is set on every call, so a reused view shows the pair at its new position.
        holder.setContent(m_activity, faq);

        return convertView;
    }
}
