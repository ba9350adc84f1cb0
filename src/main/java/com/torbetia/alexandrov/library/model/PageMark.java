/*
 * A text mark that holds only an offset and stands for a forced page break.
 */
package com.torbetia.alexandrov.library.model;

/**
 * A forced page break.
 */
public class PageMark extends TextMark {
    public PageMark(int offset) {
        super(offset);
    }
}
