/*
 * Binds one question-and-answer pair to a row and opens or closes the answer when the row is
 * tapped. The constructor finds the views, applies the two typefaces and records the row's
 * starting background color. It then installs a click handler that flashes a pressed color for 200
 * ms and flips the answer's visibility. The open or closed state is kept only in the answer view's
 * visibility. setContent refills the texts and always closes the answer, so a reused holder starts
 * closed.
 */
package com.torbetia.alexandrov.library.adapters.holders;

import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.FaqActivity;
import com.torbetia.alexandrov.library.utils.WidgetUtils;

public class FaqViewHolder {
    private ImageView ivArrow = null;
    private TextView tvQuestion = null;
    private TextView tvAnswer = null;

    public FaqViewHolder(View view, Typeface typefaceQuestion, Typeface typefaceAnswer) {
        ivArrow = (ImageView) view.findViewById(R.id.iv_arrow);
        tvQuestion = (TextView) view.findViewById(R.id.tv_question);
        tvAnswer = (TextView) view.findViewById(R.id.tv_answer);
        tvQuestion.setTypeface(typefaceQuestion);
        tvAnswer.setTypeface(typefaceAnswer);
        final LinearLayout llItem = (LinearLayout)view.findViewById(R.id.ll_item);
        // Read once, before any tap, so the delayed restore puts back the row's own color and
        // never the pressed one.
        final int colorBack = WidgetUtils.getBackgroundColor(llItem);
        llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llItem.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.itemBackPushedV0));
                // The Handler is created inside onClick, so the restore runnable runs on the same
                // thread as the click, 200 ms later.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        llItem.setBackgroundColor(colorBack);
                    }
                }, 200);
                // The state is read from the answer's visibility, so a tap always moves to the
                // opposite of what is on screen.
                if (isExpanded()) {
                    collapseAnswer();
                }
                else {
                    expandAnswer();
                }
            }
        });
    }

    public void setContent( FaqActivity activity, Pair<String, String> faq) {
        tvQuestion.setText( faq.first);
        WidgetUtils.setTextViewHtml(tvAnswer, faq.second, activity);
        // Without this, a holder that last showed an open answer would show the new answer open as
        // well.
        collapseAnswer();
    }

    /**
     * Only VISIBLE counts as open; both GONE and INVISIBLE count as closed.
     */
    private boolean isExpanded() {
        return tvAnswer.getVisibility() == View.VISIBLE;
    }

    private void expandAnswer() {
        ivArrow.setImageResource( R.drawable.ic_expand_less_white_24px);
        tvAnswer.setVisibility(View.VISIBLE);
    }

    private void collapseAnswer() {
        tvAnswer.setVisibility(View.GONE);
        ivArrow.setImageResource( R.drawable.ic_expand_more_white_24px);
    }
}
