/*
 * Base of the marks that tie a page start to a text offset; it is Serializable so a whole list of
 * marks can be stored in one column.
 */
package com.torbetia.alexandrov.library.model;

import java.io.Serializable;

/**
 * A place in a formatted book text where a new page starts.
 */
public abstract class TextMark implements Serializable {
    private int m_offset;

    protected TextMark(int offset) {
        m_offset = offset;
    }

    public int getOffset() {
        return m_offset;
    }
}
