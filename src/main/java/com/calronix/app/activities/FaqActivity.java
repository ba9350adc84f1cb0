/*
 * Replaces the library FAQ screen's content with question and answer pairs from two string arrays
 * matched by index. The "app" text link opens the store page of the package named in resources.
 * Any other link is handled by the base class.
 */
package com.calronix.app.activities;

import android.util.Pair;
import android.view.View;

import com.calronix.app.R;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;

import java.util.ArrayList;

public class FaqActivity extends com.torbetia.alexandrov.library.activities.FaqActivity {

    @Override
    public void onClickTextLink(View v, String linkId) {
        switch (linkId) {
            case "app":
                PlayMarketUtils.openPlayMarket(this, getString(R.string.package_stalker));
                break;
            default:
                super.onClickTextLink(v, linkId);
        }
    }

    @Override
    protected ArrayList<Pair<String, String>> getFaqs() {
        ArrayList<Pair<String, String>> faqs = new ArrayList<>();
        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);
        // The loop is driven by questions.length. answers needs at least that many entries, or an
        // ArrayIndexOutOfBoundsException is thrown. Any extra answers are ignored.
        for (int cnt = 0; cnt < questions.length; cnt++) {
            faqs.add(new Pair<>(questions[cnt], answers[cnt]));
        }
        return faqs;
    }
}
