/*
 * Connects this app's own parts to the shared library application. It sets up crash reports
 * through ACRA, which asks the user in a dialog before sending a report, and it installs MultiDex.
 * It also supplies the library with a database helper, the settings store, wallpaper loading and
 * the logic that starts the main screen. startCommandActivity and loadWallpaper read their choices
 * through the same SettingsManager.getInstance store that getSettingsManager returns.
 */
package com.calronix.app;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.calronix.app.activities.MainActivity;
import com.calronix.app.content.SettingsManager;
import com.calronix.app.db.AppDbHelper;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.activities.BaseActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.DbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * The Application class.
 */
@ReportsCrashes(
        mailTo = "crashes@reports.example, feedback@reports.example",
        customReportContent = {
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.CUSTOM_DATA,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT },
        mode = ReportingInteractionMode.DIALOG,
        resDialogTitle = R.string.app_name,
        resDialogText = R.string.dialog_crash_text,
        resDialogOkToast = R.string.dialog_crash_ok_toast
)
public class CalronixBookApplication extends LibraryApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // ACRA - crash reports.
        ACRA.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context has to be attached first, because MultiDex.install reads the app's
        // installed files through it.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public String getAppPackageName() {
        return getPackageName();
    }

    @Override
    public void startCommandActivity(BaseActivity activity, int command) {
        // -1 means: repeat the previous command, or fall back to the start screen setting.
        if (command == -1) {
            SettingsManager settingsManager = SettingsManager.getInstance(this);
            // A stored previous command wins. Otherwise the fallback is the bookshelf when the
            // start-bookshelf setting is on, and the library when it is off.
            command = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_PREVIOUS_COMMAND,
                    ((Boolean) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_START_BOOKSHELF)).booleanValue()
                            ? MainActivity.COMMAND_BOOKSHELF
                            : MainActivity.COMMAND_LIBRARY);
        }
        // Every command, whether passed in or resolved above, goes through
        // MainActivity.getStartIntent and is launched from the calling activity.
        activity.startActivity(MainActivity.getStartIntent(activity, command));
    }

    @Override
    public DbHelper getDbHelper() {
        // Each call builds a new AppDbHelper, so this method hands out no shared instance.
        return new AppDbHelper(this);
    }

    @Override
    public LibrarySettingsManager getSettingsManager() {
        // This is the same SettingsManager.getInstance store that startCommandActivity reads, so
        // both see the same values.
        return SettingsManager.getInstance(this);
    }

    @Override
    public RequestCreator loadWallpaper() {
        // The setting holds a name that FileManager turns into a File. Null means no custom
        // wallpaper, so the bundled R.drawable.wallpaper is loaded.
        String wallpaper = getSettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_WALLPAPER_FILE);
        RequestCreator requestCreator;
        if (wallpaper != null) {
            File wallpaperFile = FileManager.getInstance().getFile(wallpaper);
            requestCreator = Picasso.with(this).load(wallpaperFile);
        } else {
            requestCreator = Picasso.with(this).load(R.drawable.wallpaper);
        }
        // The RequestCreator is returned before any target is set, so the caller decides where and
        // how the image is drawn.
        return requestCreator;
    }

    @Override
    public int getSidePanelHeaderWallpaper() {
        return R.drawable.side_panel_header;
    }

    @Override
    public int getSidePanelLogo() {
        // 0 is never a valid Android resource id, so no logo drawable is supplied here.
        return 0;
    }
}
