/*
 * Downloads one JSON file from Firebase Storage, parses it with Gson into a FileDb and publishes
 * it as DataService.g_fileDb for the other download tasks. When no app info is known yet, the
 * file's book and fanfic versions seed a new g_appInfo, so later version checks have values to
 * compare against. The task result is Success when parsing produced a database and Fail otherwise.
 * It is Unnecessary when the check keeps the current file database.
 */
package com.calronix.app.tasks.db;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.calronix.app.CalronixBookApplication;
import com.calronix.app.R;
import com.calronix.app.model.data.FileDb;
import com.calronix.app.services.DataService;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;
import com.torbetia.alexandrov.library.utils.SingletonGson;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileDbDownloadTask extends com.torbetia.alexandrov.library.tasks.data.FileDbDownloadTask
{
    public FileDbDownloadTask(DataService service, DataTaskData data)
    {
        super(service, data);
    }

    @Override
    protected Event doInBackground(Void... args)
    {
        if (isDownloadNecessary())
        {
            LibraryApplication context = CalronixBookApplication.getInstance();

            // The storage path comes from the storage_filename string resource.
            StorageReference storageReference = FirebaseStorage.getInstance().getReference().child(context.getString(R.string.storage_filename));

            File dbFile = downloadFileFromStorage(storageReference);

            FileDb fileDb = null;
            if (dbFile != null)
            {
                // On cancel the file is not parsed, so the result is Fail, yet the downloaded file
                // is still deleted below.
                if (!isCancelled())
                {
                    JsonParser parser = new JsonParser();
                    JsonElement jsonElement;
                    try (FileReader reader = new FileReader(dbFile))
                    {
                        jsonElement = parser.parse(reader);
                        fileDb = SingletonGson.getInstance().fromJson(jsonElement, FileDb.class);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                // The temporary file is deleted whether or not parsing succeeded.
                dbFile.delete();
            }

            // Assigned even when null, so a failed download clears any earlier file database.
            DataService.g_fileDb = fileDb;

            // Existing app info is kept. A new one gets only the book and fanfic versions, and its
            // other versions stay as a new AppInfo leaves them.
            if (DataService.g_appInfo == null && DataService.g_fileDb != null)
            {
                DataService.g_appInfo = new AppInfo();
                DataService.g_appInfo.m_dbVersionBooks = DataService.g_fileDb.booksVersion;
                DataService.g_appInfo.m_dbVersionFanfix = DataService.g_fileDb.fanficsVersion;
            }

            m_data.setTaskResult(fileDb != null ? DataTaskData.TaskResult.Success : DataTaskData.TaskResult.Fail);
        }
        else
        {
            m_data.setTaskResult(DataTaskData.TaskResult.Unnecessary);
        }

        return new Event(m_data);
    }

    @Override
    protected boolean isDownloadNecessary()
    {
        boolean necessary = false;

        // With no file database loaded, a download is always needed.
        if (DataService.g_fileDb == null)
        {
            necessary = true;
        }
        else if (DataService.g_appInfo != null) // DB versions must be known before checking
        {
            // If any list is behind its published version, the whole file is fetched again,
            // because it holds all four lists. With a file database loaded but no app info,
            // nothing is downloaded.
            if (DataService.isApplicationsDownloadNecessary() ||
                    DataService.isAdsDownloadNecessary() ||
                    DataService.isBookInfosDownloadNecessary(false) ||
                    DataService.isBookInfosDownloadNecessary(true))
            {
                necessary = true;
            }
        }

        return necessary;
    }
}
