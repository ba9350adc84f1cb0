/*
 * Subclasses decide whether a download is needed and do the loading. doInBackground then ends one
 * of three ways: it returns the stored ads as Unnecessary, fails with no ads, or replaces the
 * stored ads and reports Success. The result goes out as an AdEvent that carries the task data.
 */
package com.torbetia.alexandrov.library.tasks.data;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.AdDbHelper;
import com.torbetia.alexandrov.library.events.AdEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.model.data.FirebaseAd;
import com.torbetia.alexandrov.library.services.DataService;

import java.util.ArrayList;

/**
 * Replaces the stored ads with the loaded ones. Ads are published with the books, so the version
 * saved for them is the books version.
 */
public abstract class AdArrayDownloadTask extends DataTask {
    public AdArrayDownloadTask(DataService service, DataTaskData data) {
        super(service, data);
    }

    protected abstract boolean isDownloadNecessary();

    /**
     * Null when there is nothing to load from.
     */
    protected abstract ArrayList<Ad> loadFromFile();

    /**
     * A hook that subclasses may override to build Ads differently from the stored entries.
     */
    protected Ad createAd(FirebaseAd firebaseAd) {
        return new Ad(firebaseAd);
    }

    @Override
    protected Event doInBackground(Void... args) {
        AdDbHelper adDbHelper = new AdDbHelper();
        if (!isDownloadNecessary()) {
            m_data.setTaskResult(DataTaskData.TaskResult.Unnecessary);
            return new AdEvent(m_data, adDbHelper.getAll());
        }
        ArrayList<Ad> ads = loadFromFile();
        // Cancellation is checked after loading but before the store is replaced, so a cancelled
        // task leaves the stored ads as they were.
        if (ads == null || isCancelled()) {
            m_data.setTaskResult(DataTaskData.TaskResult.Fail);
            return new AdEvent(m_data, null);
        }
        adDbHelper.setAll(ads);
        // Without loaded app info, the version is not saved and the setting keeps its previous
        // value, although the ads themselves have been replaced.
        if (DataService.g_appInfo != null) {
            LibraryApplication.getInstance().getSettingsManager().set(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_ADS, DataService.g_appInfo.m_dbVersionBooks);
        }
        m_data.setTaskResult(DataTaskData.TaskResult.Success);
        return new AdEvent(m_data, ads);
    }
}
