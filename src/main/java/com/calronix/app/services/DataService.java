/*
 * Supplies the library data service with this app's download tasks and with the checks that decide
 * when each kind of data must be fetched again. The parsed file database lives in the static
 * g_fileDb, which FileDbDownloadTask fills and the ad, application and book info tasks read. Each
 * check compares a version saved in settings with one held in g_appInfo. The same checks back each
 * task's isDownloadNecessary and the file task's own decision.
 */
package com.calronix.app.services;

import com.calronix.app.CalronixBookApplication;
import com.calronix.app.content.LibraryDefines;
import com.calronix.app.model.data.FileDb;
import com.calronix.app.tasks.db.AdArrayDownloadTask;
import com.calronix.app.tasks.db.ApplicationArrayDownloadTask;
import com.calronix.app.tasks.db.BookInfoArrayDownloadTask;
import com.calronix.app.tasks.db.FileDbDownloadTask;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.tasks.data.DataTask;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;

public class DataService extends com.torbetia.alexandrov.library.services.DataService
{
    /**
     * Null until a file download parses successfully. FileDbDownloadTask also sets it back to null
     * when a download fails.
     */
    public static FileDb g_fileDb = null;

    @Override
    protected boolean isDownloadFileDbAllowed()
    {
        return LibraryDefines.DOWNLOAD_DB_FILE_ALLOWED;
    }

    @Override
    public boolean isDownloadFirebaseDbAllowed()
    {
        return LibraryDefines.DOWNLOAD_DB_FIREBASE_ALLOWED;
    }

    @Override
    protected DataTask createFileDbDownloadTask(DataTaskData taskData)
    {
        return new FileDbDownloadTask(this, taskData);
    }

    @Override
    protected DataTask createApplicationsDownloadTask(DataTaskData data)
    {
        return new ApplicationArrayDownloadTask(this, data);
    }

    @Override
    protected DataTask createAdsDownloadTask(DataTaskData data)
    {
        return new AdArrayDownloadTask(this, data);
    }

    @Override
    protected DataTask createBookInfosDownloadTask(DataTaskData data, boolean fanfics)
    {
        return new BookInfoArrayDownloadTask(this, data, fanfics);
    }

    public static boolean isAdsDownloadNecessary()
    {
        boolean necessary = false;

        LibrarySettingsManager settingsManager = CalronixBookApplication.getInstance().getSettingsManager();
        // A version that was never saved reads as -1. While no app info is known, a download is
        // always deemed necessary.
        int adsDbVersion = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_ADS, -1);

        if (g_appInfo == null || adsDbVersion < g_appInfo.m_dbVersionBooks)
        {
            necessary = true;
        }
        return necessary;
    }

    public static boolean isApplicationsDownloadNecessary()
    {
        boolean necessary = false;

        LibrarySettingsManager settingsManager = CalronixBookApplication.getInstance().getSettingsManager();
        // For example, a saved apps version of 2 against an app info version of 3 needs a
        // download, while 3 against 3 does not. A missing saved version reads as -1, which is
        // below any non-negative published version.
        int appsDbVersion = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_APPS, -1);

        if (g_appInfo == null || appsDbVersion < g_appInfo.m_dbVersionApps)
        {
            necessary = true;
        }
        return necessary;
    }

    public static boolean isBookInfosDownloadNecessary(boolean fanfics)
    {
        boolean necessary = false;

        LibrarySettingsManager settingsManager = CalronixBookApplication.getInstance().getSettingsManager();

        // Fanfics and books keep separate saved versions, each checked against its own field of
        // g_appInfo.
        if (fanfics)
        {
            int fanficsDbVersion = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_FANFICS, -1);
            if (g_appInfo == null || fanficsDbVersion < g_appInfo.m_dbVersionFanfix)
            {
                necessary = true;
            }
        }
        else
        {
            int booksDbVersion = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_DB_VERSION_BOOKS, -1);
            if (g_appInfo == null || booksDbVersion < g_appInfo.m_dbVersionBooks)
            {
                necessary = true;
            }
        }

        return necessary;
    }
}
