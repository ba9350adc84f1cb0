/*
 * Lists the questions from getFaqs in a FaqAdapter, and sends the links in answers back to
 * onClickTextLink.
 */
package com.torbetia.alexandrov.library.activities;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.adapters.FaqAdapter;
import com.torbetia.alexandrov.library.utils.SoftUtils;

import java.util.ArrayList;

/**
 * Questions with answers that open on a tap. A link in an answer hands its href to
 * onClickTextLink as the link's id.
 */
public class FaqActivity extends SidePanelTitlebarWallpaperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_faq);
        setTitlebarTitle(R.string.title_faq);

        ListView lvFaq = (ListView) findViewById(R.id.lv_faq);
        lvFaq.setAdapter(new FaqAdapter(this, getFaqs()));
    }

    /**
     * A link whose id the app does not handle is opened as an address.
     */
    public void onClickTextLink(View v, String linkId) {
        // The link id is passed to SoftUtils.openUri as the address.
        SoftUtils.openUri(this, linkId);
    }

    protected ArrayList<Pair<String, String>> getFaqs() {
        // Returns an empty list here, so the list stays empty unless a subclass supplies the
        // entries.
        return new ArrayList<>();
    }
}
