/*
 * Reads the stored ads without any download and reports them, with the task data, as an AdEvent.
 */
package com.torbetia.alexandrov.library.tasks.data;

import com.torbetia.alexandrov.library.db.AdDbHelper;
import com.torbetia.alexandrov.library.events.AdEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.services.DataService;

import java.util.ArrayList;

public class AdArrayReadTask extends DataTask {
    public AdArrayReadTask(DataService service, DataTaskData data) {
        super(service, data);
    }

    @Override
    protected Event doInBackground(Void... args) {
        ArrayList<Ad> ads = new AdDbHelper().getAll();
        // A null list from the database helper marks the task as failed; an empty list still
        // counts as success.
        m_data.setTaskResult(ads != null ? DataTaskData.TaskResult.Success : DataTaskData.TaskResult.Fail);
        return new AdEvent(m_data, ads);
    }
}
