/*
 * Checks the FAQ list: one row per string in R.array.faq_questions, an answer hidden until its row
 * is tapped, and a link in the last answer that opens the store page for the package named by
 * R.string.package_stalker.
 */
package com.calronix.app.activities;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calronix.app.AppTestRule;
import com.calronix.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaqActivityTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    @Test
    public void listsQuestionsTogglesAnswersAndOpensAppLink() {
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();
        String[] questions = activity.getResources().getStringArray(R.array.faq_questions);
        ListView list = activity.findViewById(R.id.lv_faq);
        // Robolectric does not lay out list rows by itself. populateItems creates them, so
        // getChildCount gives one child per question.
        shadowOf(list).populateItems();
        assertEquals(questions.length, list.getChildCount());
        View item = list.getChildAt(questions.length - 1);
        assertEquals(questions[questions.length - 1], ((TextView) item.findViewById(R.id.tv_question)).getText().toString());
        TextView answer = item.findViewById(R.id.tv_answer);
        assertEquals(View.GONE, answer.getVisibility());

        item.performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        // The answer holds exactly one ClickableSpan, and calling its onClick does what a tap on
        // the link would.
        ClickableSpan[] links = ((Spanned) answer.getText()).getSpans(0, answer.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(answer);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getString(R.string.package_stalker), store.getDataString());

        // A second tap on the row hides the answer again.
        item.performClick();
        assertEquals(View.GONE, answer.getVisibility());
    }
}
