/*
 * Skips the work when the subclass says the stored list is current. Otherwise it loads the
 * applications from the subclass's file source, writes them to the applications table and records
 * the database version from app info. Each outcome becomes Unnecessary, Fail or Success in the
 * shared task data, which the returned event carries; this event holds no list.
 */
package com.torbetia.alexandrov.library.tasks.data;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.ApplicationDbHelper;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.ApplicationArray;
import com.torbetia.alexandrov.library.model.data.FirebaseApplication;
import com.torbetia.alexandrov.library.services.DataService;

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
        // A cancelled task or a missing source leaves the stored applications and the saved
        // version as they were.
        if (applications == null || isCancelled()) {
            m_data.setTaskResult(DataTaskData.TaskResult.Fail);
            return new Event(m_data);
        }
        new ApplicationDbHelper().setAll(applications);
        // The version is saved only after the table is written, so a run that fails earlier never
        // saves a new version for old rows. Without app info, no version is saved at all.
        if (DataService.g_appInfo != null) {
            LibraryApplication.getInstance().getSettingsManager().set(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_APPS, DataService.g_appInfo.m_dbVersionApps);
        }
        m_data.setTaskResult(DataTaskData.TaskResult.Success);
        return new Event(m_data);
    }
}
