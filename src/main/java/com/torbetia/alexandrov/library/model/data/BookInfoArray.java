/*
 * A list of books that can be sorted in place by order of appearance or by title, and that counts
 * its distinct cycles.
 */
package com.torbetia.alexandrov.library.model.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class BookInfoArray extends ArrayList<BookInfo> {

    /**
     * Date is the order of appearance: the database version a book came with, then its index.
     */
    public void sortByDate(final boolean asc) {
        Collections.sort(this, new Comparator<BookInfo>() {
            @Override
            public int compare(BookInfo b0, BookInfo b1) {
                // Example: dbVersion 3 with index 5 against dbVersion 3 with index 2 falls back to
                // the index, so index 2 comes first in ascending order. dbVersion 2 comes before 3
                // whatever the index.
                int result = b0.dbVersion != b1.dbVersion ? Integer.compare(b0.dbVersion, b1.dbVersion) : Integer.compare(b0.index, b1.index);
                // Descending order flips the sign of the result.
                return asc ? result : -result;
            }
        });
    }

    public void sortByTitle(final boolean asc) {
        Collections.sort(this, new Comparator<BookInfo>() {
            @Override
            public int compare(BookInfo b0, BookInfo b1) {
                // Case is ignored, so alpha and Alpha compare equal and keep their order, because
                // Collections.sort is stable.
                int result = b0.title.compareToIgnoreCase(b1.title);
                return asc ? result : -result;
            }
        });
    }

    /**
     * Number of distinct cycles among the books; books outside any cycle are not counted.
     */
    public int getCycleCount() {
        HashSet<String> cycles = new HashSet<>();
        for (BookInfo bookInfo : this) {
            // Example: the cycles A, A, empty and B give a count of 2.
            if (!bookInfo.cycle.isEmpty()) {
                cycles.add(bookInfo.cycle);
            }
        }
        return cycles.size();
    }
}
