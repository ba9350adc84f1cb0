package com.torbetia.alexandrov.library.tasks.data;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.services.DataService;

import java.sql.SQLException;

/**
 * Reads the stored applications; the event tells whether they could be read.
 */
public class ApplicationArrayReadTask extends DataTask {
    public ApplicationArrayReadTask(DataService service, DataTaskData data) {
        super(service, data);
    }

    @Override
    protected Event doInBackground(Void... args) {
        try {
            LibraryApplication.getInstance().getDbHelper().getDao(Application.class).queryForAll();
            m_data.setTaskResult(DataTaskData.TaskResult.Success);
        } catch (SQLException e) {
            e.printStackTrace();
            m_data.setTaskResult(DataTaskData.TaskResult.Fail);
        }
        return new Event(m_data);
    }
}
