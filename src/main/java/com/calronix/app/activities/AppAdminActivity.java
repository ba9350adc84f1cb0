/*
 * Adapts the library's admin screen for this app. On close it registers an ad channel picked from
 * the downloaded app info plus an offline channel, turns off global progress, and finishes itself.
 * It then opens the main screen on the bookshelf or the library, using the same setting the
 * application uses as its fallback. It also supplies the restore package name and a fixed version
 * string. It starts this app's data service with an app-info download task.
 */
package com.calronix.app.activities;

import android.content.Intent;

import com.calronix.app.R;
import com.calronix.app.ad.OfflineAdChannel;
import com.calronix.app.content.SettingsManager;
import com.torbetia.alexandrov.library.GlobalProgress;
import com.torbetia.alexandrov.library.activities.AdminActivity;
import com.torbetia.alexandrov.library.ad.AppodealAdChannel;
import com.torbetia.alexandrov.library.ad.GoogleAdChannel;
import com.torbetia.alexandrov.library.ad.LibraryAdManager;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.services.DataService;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;

public class AppAdminActivity extends AdminActivity {

    @Override
    protected void close() {
        LibraryAdManager adManager = LibraryAdManager.getInstance(this);
        // If no app info has been downloaded yet, "default" is used, and the switch treats it the
        // same as "appodeal". Only the exact value "admob" selects the Google channel.
        String adNetwork = DataService.g_appInfo != null ? DataService.g_appInfo.m_ad : "default";
        switch (adNetwork) {
            case "admob":
                adManager.addChannel(new GoogleAdChannel(getString(R.string.ad_unit_id), 0, 1, 3));
                break;
            case "appodeal":
            default:
                adManager.addChannel(new AppodealAdChannel(getString(R.string.appodeal_ad_key), 0, 1, 3));
        }
        // The offline channel is added whichever network channel was chosen, always after it.
        adManager.addChannel(new OfflineAdChannel(this, Integer.MAX_VALUE, 2));

        GlobalProgress.activate(this, false);

        // This screen is finished before the main screen starts. The start command (the bookshelf
        // or the library) mirrors the application's fallback.
        finish();

        // Unlike startCommandActivity, this ignores any stored previous command and reads only the
        // start-bookshelf setting.
        Boolean startBookshelf = (Boolean) SettingsManager.getInstance(this).get(LibrarySettingsManager.SETTINGS_NAME_START_BOOKSHELF);
        startActivity(MainActivity.getStartIntent(this, startBookshelf.booleanValue()
                ? MainActivity.COMMAND_BOOKSHELF
                : MainActivity.COMMAND_LIBRARY));
    }

    @Override
    protected String getRestoreAppPackageName() {
        return getString(R.string.restore_package_name);
    }

    @Override
    protected String getAppVersionName() {
        return "1.3.5";
    }

    @Override
    protected void startDownloadService() {
        // The intent targets this app's own DataService subclass, while the extra key and the task
        // type come from the library classes.
        Intent dataIntent = new Intent(this, com.calronix.app.services.DataService.class);
        dataIntent.putExtra(DataService.INTENT_DATA_TASK_DATA, new DataTaskData(DataTaskData.TaskType.DownloadAppInfo));
        startService(dataIntent);
    }
}
