/*
 * Collects the page size and text settings that a layout is computed with; BookViewParams copies
 * them to decide whether a stored layout still fits.
 */
package com.torbetia.alexandrov.library.model;

import android.text.TextPaint;

/**
 * The measured page area and the text settings a book is laid out with.
 */
public class ViewParams {
    public int m_width;
    public int m_height;
    public TextPaint m_textPaint;
    public float m_lineSpacingMultiplier = 1f;
    public float m_lineSpacingExtra = 0f;
    public boolean m_includeFontPadding = true;
    /**
     * The font of m_textPaint, which the paint itself cannot name.
     */
    public String m_fontName = "";
}
