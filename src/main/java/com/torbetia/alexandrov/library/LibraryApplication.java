/*
 * Keeps a static reference to the one running application object, set in the constructor so
 * getInstance returns it once the platform has built the app. On creation it forces the database
 * helper's upgrade before anything else starts, and subclasses supply the database helper,
 * settings, package name, side-panel images and wallpaper loader.
 */
package com.torbetia.alexandrov.library;

import android.app.Application;

import com.torbetia.alexandrov.library.activities.BaseActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.DbHelper;
import com.squareup.picasso.RequestCreator;

public abstract class LibraryApplication extends Application {
    private static LibraryApplication m_instance = null;

    /**
     * Returns null until the constructor has run.
     */
    public static LibraryApplication getInstance() {
        return m_instance;
    }

    protected LibraryApplication() {
        m_instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getDbHelper().forceUpgrade();
    }

    public abstract DbHelper getDbHelper();

    public abstract LibrarySettingsManager getSettingsManager();

    public abstract String getAppPackageName();

    public abstract void startCommandActivity(BaseActivity activity, int commandType);
    public abstract int getSidePanelHeaderWallpaper();
    public abstract int getSidePanelLogo();
    public abstract RequestCreator loadWallpaper();

}
