package com.torbetia.alexandrov.library.tasks.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.db.DbHelper;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.ApplicationArray;
import com.torbetia.alexandrov.library.model.data.FirebaseApplication;
import com.torbetia.alexandrov.library.services.DataService;

import java.sql.SQLException;

/**
 * Replaces the stored applications with the loaded ones.
 */
public abstract class ApplicationArrayDownloadTask extends DataTask {
    public ApplicationArrayDownloadTask(DataService service, DataTaskData data) {
        super(service, data);
    }

    protected abstract boolean isDownloadNecessary();

    /**
     * Null when there is nothing to load from.
     */
    protected abstract ApplicationArray loadFromFile();

    protected Application createApplication(FirebaseApplication firebaseApplication) {
        return new Application(firebaseApplication);
    }

    @Override
    protected Event doInBackground(Void... args) {
        if (!isDownloadNecessary()) {
            m_data.setTaskResult(DataTaskData.TaskResult.Unnecessary);
            return new Event(m_data);
        }
        ApplicationArray applications = loadFromFile();
        m_data.setTaskResult(DataTaskData.TaskResult.Fail);
        if (applications != null && !isCancelled()) {
            try {
                DbHelper dbHelper = LibraryApplication.getInstance().getDbHelper();
                Dao<Application, ?> dao = dbHelper.getDao(Application.class);
                TableUtils.clearTable(dbHelper.getConnectionSource(), Application.class);
                for (Application application : applications) {
                    dao.create(application);
                }
                if (DataService.g_appInfo != null) {
                    LibraryApplication.getInstance().getSettingsManager().set("db_version_apps", DataService.g_appInfo.m_dbVersionApps);
                }
                m_data.setTaskResult(DataTaskData.TaskResult.Success);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return new Event(m_data);
    }
}
