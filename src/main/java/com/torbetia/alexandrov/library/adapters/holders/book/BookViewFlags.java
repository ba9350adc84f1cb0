/*
 * A mutable set of display options for one book cell, backed by an EnumSet that starts empty.
 */
package com.torbetia.alexandrov.library.adapters.holders.book;

import java.util.EnumSet;

public class BookViewFlags {
    private EnumSet<F> m_set = EnumSet.noneOf( F.class);

    public enum F {
        New,
        MarkRead,
        ShowCycleNumber,
        ShowCycle
    }

    public boolean is( F flag) {
        return m_set.contains( flag);
    }

    public void set( F flag) {
        m_set.add( flag);
    }

    public void clear() {
        m_set.clear();
    }
}
