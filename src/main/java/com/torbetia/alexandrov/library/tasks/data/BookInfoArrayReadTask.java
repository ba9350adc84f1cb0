/*
 * Reads the stored books of the given BookInfoType and hands them to listeners in a BookInfoEvent.
 * The result is always Success, whatever the read returns.
 */
package com.torbetia.alexandrov.library.tasks.data;

import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.events.BookInfoEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.services.DataService;

public class BookInfoArrayReadTask extends DataTask {
    private BookInfoDbHelper.BookInfoType m_type;

    public BookInfoArrayReadTask(DataService service, DataTaskData data, BookInfoDbHelper.BookInfoType type) {
        super(service, data);
        m_type = type;
    }

    @Override
    protected Event doInBackground(Void... args) {
        m_data.setTaskResult(DataTaskData.TaskResult.Success);
        return new BookInfoEvent(m_data, new BookInfoDbHelper().getAll(m_type));
    }
}
