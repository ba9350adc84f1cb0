/*
 * Event that carries the BookInfoArray a data task produced, together with that task's data.
 */
package com.torbetia.alexandrov.library.events;

import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;

public class BookInfoEvent extends Event {
    private BookInfoArray m_bookInfos;

    public BookInfoEvent(DataTaskData data, BookInfoArray bookInfos) {
        super(data);
        m_bookInfos = bookInfos;
    }

    public BookInfoArray getBookInfos() {
        return m_bookInfos;
    }
}
