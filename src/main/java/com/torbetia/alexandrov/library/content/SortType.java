/*
 * Sort orders with fixed int ids for storage; fromInt maps an id back and returns null when no
 * order matches.
 */
package com.torbetia.alexandrov.library.content;

public enum SortType {
    no(0),
    Date (1),
    Title (2),
    Author (3),
    Cycle (4);

    private int m_id;

    SortType(int id) {
        m_id = id;
    }

    public int toInt() {
        return m_id;
    }

    public static SortType fromInt(int id) {
        for (SortType item: SortType.values())
            if (item.m_id == id)
                return item;
        return null;
    }
}
