/*
 * Holds one page as a half-open offset range; for example, Page(100, 250) covers 150 characters.
 */
package com.torbetia.alexandrov.library.model;

import java.io.Serializable;

/**
 * A page of text: offsets from b (inclusive) to e (exclusive).
 */
public class Page implements Serializable {
    public int b;
    public int e;

    public Page(int begin, int end) {
        b = begin;
        e = end;
    }
}
