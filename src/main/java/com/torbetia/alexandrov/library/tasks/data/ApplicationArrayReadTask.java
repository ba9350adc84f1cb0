/*
 * Reads every stored application only to learn whether the table can be read. The list itself is
 * dropped, so listeners get just Success or Fail in the task data.
 */
package com.torbetia.alexandrov.library.tasks.data;

import com.torbetia.alexandrov.library.db.ApplicationDbHelper;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.services.DataService;

/**
 * Reads the stored applications; the event tells whether they could be read.
 */
public class ApplicationArrayReadTask extends DataTask {
    public ApplicationArrayReadTask(DataService service, DataTaskData data) {
        super(service, data);
    }

    @Override
    protected Event doInBackground(Void... args) {
        m_data.setTaskResult(new ApplicationDbHelper().getAll() != null ? DataTaskData.TaskResult.Success : DataTaskData.TaskResult.Fail);
        return new Event(m_data);
    }
}
