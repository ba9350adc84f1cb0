package com.torbetia.alexandrov.library.tasks.data;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.events.AdEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.services.DataService;

import java.sql.SQLException;
import java.util.ArrayList;

public class AdArrayReadTask extends DataTask {
    public AdArrayReadTask(DataService service, DataTaskData data) {
        super(service, data);
    }

    @Override
    protected Event doInBackground(Void... args) {
        ArrayList<Ad> ads = readAds();
        m_data.setTaskResult(ads != null ? DataTaskData.TaskResult.Success : DataTaskData.TaskResult.Fail);
        return new AdEvent(m_data, ads);
    }

    /**
     * The stored ads, or null when they cannot be read.
     */
    static ArrayList<Ad> readAds() {
        try {
            return new ArrayList<>(LibraryApplication.getInstance().getDbHelper().getDao(Ad.class).queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
