/*
 * A text mark that also carries the heading title shown in the contents list, besides its offset.
 */
package com.torbetia.alexandrov.library.model;

/**
 * A heading: an entry of the contents that also starts a page.
 */
public class ContentMark extends TextMark {
    private String m_title;

    public ContentMark(String title, int offset) {
        super(offset);
        m_title = title;
    }

    public String getTitle() {
        return m_title;
    }
}
