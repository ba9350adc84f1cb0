/*
 * Supplies the app's application list to the library application download task. The necessity
 * check comes from DataService, and entries are built from the shared file database's apps map
 * when a file database is loaded.
 */
package com.calronix.app.tasks.db;

import com.calronix.app.services.DataService;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.ApplicationArray;
import com.torbetia.alexandrov.library.model.data.FirebaseApplication;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;

import java.util.Map;

public class ApplicationArrayDownloadTask extends com.torbetia.alexandrov.library.tasks.data.ApplicationArrayDownloadTask
{
    public ApplicationArrayDownloadTask(DataService service, DataTaskData data)
    {
        super(service, data);
    }

    @Override
    protected boolean isDownloadNecessary()
    {
        return DataService.isApplicationsDownloadNecessary();
    }

    @Override
    protected ApplicationArray loadFromFile()
    {
        // Returns null only while no file database is loaded.
        return DataService.g_fileDb != null ? createFromFileDb() : null;
    }

    private ApplicationArray createFromFileDb()
    {
        ApplicationArray appsArray = new ApplicationArray();

        // A loaded database whose apps map is missing yields an empty array, not null.
        if (DataService.g_fileDb.apps != null)
        {
            // Keys are dropped, and one Application is created per value in the HashMap's
            // unspecified order.
            for (Map.Entry<String, FirebaseApplication> applicationEntry : DataService.g_fileDb.apps.entrySet())
            {
                FirebaseApplication firebaseApplication = applicationEntry.getValue();
                Application application = createApplication(firebaseApplication);
                appsArray.add(application);
            }
        }

        return appsArray;
    }
}
