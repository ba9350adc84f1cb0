/*
 * Sits in the layout only to be measured. Each applySettings call or size change queues the same
 * runnable once. When it runs, it copies the text area size, font and line spacing into a new
 * ViewParams for the listener. The listener can be set before or after the settings; cancel
 * detaches it.
 */
package com.torbetia.alexandrov.library.widgets;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.torbetia.alexandrov.library.model.ViewParams;

/**
 * An unseen page that measures the text area for the current settings and hands it to the
 * listener, whenever its size or the settings change; changes made together give one measure.
 */
public class MeasurePageView extends PageView {
    public interface IPageListener {
        void onPageMeasure(ViewParams viewParams);
    }

    private IPageListener m_listener = null;
    /**
     * False until the first applySettings, so a size change before any settings sends nothing.
     */
    private boolean m_applied = false;

    private Runnable m_measure = new Runnable() {
        @Override
        public void run() {
            // Also skipped while the view has no room for text: with a 32-pixel margin, a
            // 60-pixel-wide view gives a width of -4.
            if (m_listener == null || !m_applied || getTextWidth() <= 0 || getTextHeight() <= 0) {
                return;
            }
            ViewParams viewParams = new ViewParams();
            viewParams.m_width = getTextWidth();
            viewParams.m_height = getTextHeight();
            // A new paint, so the params do not change when this view's settings change later.
            viewParams.m_textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            viewParams.m_textPaint.setTypeface(m_textPaint.getTypeface());
            viewParams.m_textPaint.setTextSize(m_textPaint.getTextSize());
            viewParams.m_lineSpacingMultiplier = LINE_SPACING_MULTIPLIER;
            viewParams.m_lineSpacingExtra = LINE_SPACING_EXTRA;
            viewParams.m_includeFontPadding = INCLUDE_FONT_PADDING;
            viewParams.m_fontName = m_fontName;
            m_listener.onPageMeasure(viewParams);
        }
    };

    public MeasurePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageListener(IPageListener listener) {
        m_listener = listener;
    }

    @Override
    public void applySettings(Context context, String fontName, float fontSize, TextAlignment alignment) {
        super.applySettings(context, fontName, fontSize, alignment);
        m_applied = true;
        // Removing before posting means a burst of calls leaves one queued measure, for example
        // applySettings followed by a size change in the same frame.
        removeCallbacks(m_measure);
        post(m_measure);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        removeCallbacks(m_measure);
        post(m_measure);
    }

    /**
     * No more measures reach the listener.
     */
    public void cancel() {
        removeCallbacks(m_measure);
        // A measure queued again later, by applySettings or a size change, still returns early.
        m_listener = null;
    }
}
