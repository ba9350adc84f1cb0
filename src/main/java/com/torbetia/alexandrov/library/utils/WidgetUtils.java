/*
 * View helpers: one reads a plain colour background, the other shows FAQ HTML whose links go to
 * FaqActivity instead of being opened.
 */
package com.torbetia.alexandrov.library.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.torbetia.alexandrov.library.activities.FaqActivity;

public class WidgetUtils {
    /**
     * The colour of a plain colour background; transparent for any other background.
     */
    public static int getBackgroundColor(View view) {
        Drawable background = view.getBackground();
        // Anything but a ColorDrawable, including a null background, gives transparent.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT;
    }

    /**
     * Shows the HTML; a tap on a link hands the link's href to the activity as the link's id.
     */
    public static void setTextViewHtml(TextView textView, String html, final FaqActivity activity) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
        // The spans come from an array taken before the loop, so removing and adding spans inside
        // it is allowed. Each replacement covers the same start and end as the link it replaces.
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // Removing the URLSpan stops its own click handling from opening the address.
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    activity.onClickTextLink(widget, span.getURL());
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        // Without this movement method the text view never passes taps to the clickable spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
