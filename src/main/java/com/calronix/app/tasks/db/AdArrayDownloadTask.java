/*
 * Supplies the app's ad source to the library ad download task. The necessity check comes from
 * DataService, and ads are built from the shared file database when one is loaded.
 */
package com.calronix.app.tasks.db;

import com.calronix.app.services.DataService;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.model.data.FirebaseAd;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;

import java.util.ArrayList;
import java.util.Map;

public class AdArrayDownloadTask extends com.torbetia.alexandrov.library.tasks.data.AdArrayDownloadTask
{
    public AdArrayDownloadTask(DataService service, DataTaskData data)
    {
        super(service, data);
    }

    @Override
    protected boolean isDownloadNecessary()
    {
        return DataService.isAdsDownloadNecessary();
    }

    @Override
    protected ArrayList<Ad> loadFromFile()
    {
        // Null signals that no file database is loaded. A loaded database without ads gives an
        // empty list instead.
        return DataService.g_fileDb != null ? createFromFileDb() : null;
    }

    private ArrayList<Ad> createFromFileDb()
    {
        ArrayList<Ad> adsArray = new ArrayList<>();

        if (DataService.g_fileDb.ads != null)
        {
            // Map keys are ignored, and each value becomes one Ad in the HashMap's unspecified
            // iteration order.
            for (Map.Entry<String, FirebaseAd> adEntry : DataService.g_fileDb.ads.entrySet())
            {
                FirebaseAd firebaseAd = adEntry.getValue();
                Ad ad = createAd(firebaseAd);
                adsArray.add(ad);
            }
        }

        return adsArray;
    }
}
