/*
 * Draws one page of book text with a footer line of clock, page counter and battery. The text is
 * wrapped by a StaticLayout that onDraw builds when needed and keeps in m_layout. Any change that
 * moves line breaks (new text, font settings, view size) drops the cached layout, so the next draw
 * rebuilds it. Footer values are plain strings drawn with m_infoPaint on every frame, so their
 * setters only invalidate.
 */
package com.torbetia.alexandrov.library.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import com.torbetia.alexandrov.library.R;

/**
 * A page of book text in the chosen font, size, alignment and colour, with the time, the page
 * number and the battery in its footer.
 */
public class ReadPageView extends PageView {
    private CharSequence m_text = "";
    private String m_time = "";
    private String m_pages = "";
    private String m_batteryText = null;
    private int m_batteryIconId = 0;
    /**
     * Cached wrap of m_text. Null means it must be rebuilt from the current text, paint and width
     * before the next draw.
     */
    private StaticLayout m_layout = null;

    public ReadPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void applySettings(Context context, String fontName, float fontSize, TextAlignment alignment) {
        super.applySettings(context, fontName, fontSize, alignment);
        // Font and size change where lines break, so the cached layout is dropped here and rebuilt
        // on the next draw.
        m_layout = null;
    }

    public void setText(CharSequence text) {
        m_text = text;
        m_layout = null;
        invalidate();
    }

    public CharSequence getText() {
        return m_text;
    }

    /**
     * The page takes the background of the reading theme whose text colour this is.
     */
    public void setTextColor(int color) {
        m_textPaint.setColor(color);
        m_infoPaint.setColor(color);
        // fore and back are read as parallel arrays: the index of the matching text colour picks
        // the background. A colour not in fore leaves the background as it was. Colour does not
        // move line breaks, so the layout is kept.
        int[] fore = getResources().getIntArray(R.array.readPageFore);
        int[] back = getResources().getIntArray(R.array.readToolbarBack);
        for (int cnt = 0; cnt < fore.length; cnt++) {
            if (fore[cnt] == color) {
                setBackgroundColor(back[cnt]);
                break;
            }
        }
        invalidate();
    }

    public void setTime(String time) {
        m_time = time;
        invalidate();
    }

    public void setPages(String pages) {
        m_pages = pages;
        invalidate();
    }

    /**
     * Null text and icon id 0 hide the battery.
     */
    public void setBattery(String text, int iconResId) {
        m_batteryText = text;
        m_batteryIconId = iconResId;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width changes where the lines wrap.
        m_layout = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until the view has a width there is nothing to wrap the text into, so neither the text
        // nor the footer is drawn.
        if (getTextWidth() <= 0) {
            return;
        }
        if (m_layout == null) {
            m_layout = createLayout();
        }
        // The layout draws from its own origin, so the canvas is shifted by the margin. It is
        // restored before the footer is drawn in view coordinates.
        canvas.save();
        canvas.translate(m_margin, m_margin);
        m_layout.draw(canvas);
        canvas.restore();

        // Putting the baseline one descent above the bottom margin keeps descenders of the footer
        // text inside the margin.
        float baseline = getHeight() - m_margin - m_infoPaint.descent();
        m_infoPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(m_time, m_margin, baseline, m_infoPaint);
        m_infoPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(m_pages, getWidth() / 2f, baseline, m_infoPaint);
        float right = getWidth() - m_margin;
        // The icon is a square as tall as the footer, with its bottom-right corner on the bottom
        // and right margins, and the battery text ends at its left edge. For a view 1080 wide with
        // margin 32 and footer 48, the icon spans x 1000 to 1048 and the text is right-aligned at
        // 1000.
        if (m_batteryIconId != 0) {
            int size = getFooterHeight();
            Drawable icon = getResources().getDrawable(m_batteryIconId);
            icon.setBounds((int) right - size, getHeight() - m_margin - size, (int) right, getHeight() - m_margin);
            icon.draw(canvas);
            right -= size;
        }
        if (m_batteryText != null) {
            m_infoPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(m_batteryText, right, baseline, m_infoPaint);
        }
    }

    private StaticLayout createLayout() {
        // Left and Justify both map to ALIGN_NORMAL. Justify differs only by its justification
        // mode, which the builder offers from Android O on, so older versions draw justified text
        // left-aligned.
        Layout.Alignment alignment = m_alignment == TextAlignment.Center ? Layout.Alignment.ALIGN_CENTER
                : m_alignment == TextAlignment.Right ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The builder takes spacing as (extra, multiplier), while the constructor below takes
            // (multiplier, extra).
            return StaticLayout.Builder.obtain(m_text, 0, m_text.length(), m_textPaint, getTextWidth())
                    .setAlignment(alignment)
                    .setLineSpacing(LINE_SPACING_EXTRA, LINE_SPACING_MULTIPLIER)
                    .setIncludePad(INCLUDE_FONT_PADDING)
                    .setJustificationMode(m_alignment == TextAlignment.Justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE)
                    .build();
        }
        return new StaticLayout(m_text, m_textPaint, getTextWidth(), alignment,
                LINE_SPACING_MULTIPLIER, LINE_SPACING_EXTRA, INCLUDE_FONT_PADDING);
    }
}
