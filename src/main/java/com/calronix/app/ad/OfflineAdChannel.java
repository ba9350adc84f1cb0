/*
 * Registers an offline ad channel with the given priority and group flag. On construction it asks
 * DataService to run two data tasks, one reading stored ads and one downloading ads.
 */
package com.calronix.app.ad;

import android.content.Context;
import android.content.Intent;

import com.calronix.app.services.DataService;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;

public class OfflineAdChannel extends com.torbetia.alexandrov.library.ad.OfflineAdChannel
{
    public OfflineAdChannel(Context context, int priority, int groupFlag)
    {
        super(priority, groupFlag);

        Intent serviceIntent = new Intent(context, DataService.class);
        serviceIntent.putExtra(DataService.INTENT_DATA_TASK_DATA, new DataTaskData(DataTaskData.TaskType.ReadAds));
        context.startService(serviceIntent);

        // A new intent carries the second task, and the read request is sent before the download
        // request.
        serviceIntent = new Intent(context, DataService.class);
        serviceIntent.putExtra(DataService.INTENT_DATA_TASK_DATA, new DataTaskData(DataTaskData.TaskType.DownloadAds));
        context.startService(serviceIntent);
    }
}
