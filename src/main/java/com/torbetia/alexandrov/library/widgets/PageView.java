/*
 * Sizes its text area from the view size, a fixed margin and a footer one line of the footer font
 * tall. applySettings sets the font and size on the text paint and the same typeface on the footer
 * paint, so the footer height follows the chosen font. Subclasses read the paints and sizes
 * through the protected members.
 */
package com.torbetia.alexandrov.library.widgets;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.torbetia.alexandrov.library.manager.StyleManager;

/**
 * A page of book text: the text area inside a margin, above a footer line for time, page number
 * and battery. MeasurePageView and ReadPageView share its geometry, so a book laid out for the
 * measured area fits the pages it is read on.
 */
public class PageView extends View {
    /**
     * Each alignment carries a fixed id, so it can be stored as an int through toInt and read back
     * with fromInt. Reordering the constants does not change those values.
     */
    public enum TextAlignment {
        Left(0),
        Center(1),
        Right(2),
        Justify(3);

        private int m_id;

        TextAlignment(int id) {
            m_id = id;
        }

        public int toInt() {
            return m_id;
        }

        /**
         * Unknown ids give Left.
         */
        public static TextAlignment fromInt(int id) {
            for (TextAlignment alignment : TextAlignment.values()) {
                if (alignment.m_id == id)
                    return alignment;
            }
            return Left;
        }
    }

    /**
     * Shared with MeasurePageView, which passes them on in ViewParams, so text is laid out with
     * the spacing this class assumes.
     */
    protected static final float LINE_SPACING_MULTIPLIER = 1f;
    protected static final float LINE_SPACING_EXTRA = 0f;
    protected static final boolean INCLUDE_FONT_PADDING = true;
    private static final float MARGIN_DP = 16f;
    private static final float INFO_TEXT_SP = 12f;

    protected TextPaint m_textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    protected TextPaint m_infoPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    protected String m_fontName = "";
    protected TextAlignment m_alignment = TextAlignment.Left;
    protected int m_margin;

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converted once from dp with the display density; at density 2 this is 32 pixels on every
        // side.
        m_margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_DP, getResources().getDisplayMetrics()));
        m_infoPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, INFO_TEXT_SP, getResources().getDisplayMetrics()));
    }

    /**
     * The font size is in sp.
     */
    public void applySettings(Context context, String fontName, float fontSize, TextAlignment alignment) {
        m_fontName = fontName;
        m_alignment = alignment;
        m_textPaint.setTypeface(StyleManager.getInstance(context).getFont(fontName));
        // sp also scales with the user's font size setting, so 18 sp at density 2 and font scale 1
        // gives 36 pixels.
        m_textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, getResources().getDisplayMetrics()));
        m_infoPaint.setTypeface(m_textPaint.getTypeface());
        invalidate();
    }

    protected int getTextWidth() {
        // For example, a 720-pixel-wide view with a 32-pixel margin leaves 656 pixels for text.
        return getWidth() - 2 * m_margin;
    }

    protected int getTextHeight() {
        // For example, a view 1200 pixels tall with a 32-pixel margin and a 32-pixel footer leaves
        // 1104 pixels. On a small view the result can be zero or negative.
        return getHeight() - 2 * m_margin - getFooterHeight();
    }

    protected int getFooterHeight() {
        // Font spacing is the paint's recommended line height, rounded to whole pixels.
        return Math.round(m_infoPaint.getFontSpacing());
    }
}
