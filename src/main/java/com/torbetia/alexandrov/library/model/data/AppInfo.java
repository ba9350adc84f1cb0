/*
 * A plain holder of the published app settings: the ad network, the data versions for books,
 * fanfics, apps and devices, the details of an offered new app, a package move, an update message
 * and a wallpaper address.
 */
package com.torbetia.alexandrov.library.model.data;

/**
 * App info as published in the database under "app_info". The defaults let the start-up chain
 * run when a field is missing: no new app, no move, no update.
 */
public class AppInfo {
    /**
     * Ad network: "admob" or "appodeal".
     */
    public String m_ad = "appodeal";
    /**
     * After an ad download, the books version is also saved as the ads version.
     */
    public int m_dbVersionBooks = 0;
    public int m_dbVersionFanfix = 0;
    public int m_dbVersionApps = 0;
    public int m_dbVersionDevices = 0;
    /**
     * Number of the newest offered app; 0 offers none.
     */
    public int m_numberNew = 0;
    public String m_packageNameNew = "";
    public String m_urlNew = "";
    /**
     * Package the app has moved to; empty when it has not moved.
     */
    public String m_packageName = "";
    public String m_appVersion = "0";
    public String m_appUpdateMessage = "";
    public String m_urlWallpaper = "";
}
