/*
 * Compile-time switches that choose the sources the data service may get its database from.
 */
package com.calronix.app.content;

public class LibraryDefines
{
    public static final boolean DOWNLOAD_DB_FILE_ALLOWED = true;
    public static final boolean DOWNLOAD_DB_STORAGE_ALLOWED = true;
    /**
     * As written, this flag and the FTP flag are always false, because false && anything
     * short-circuits to false.
     */
    public static final boolean DOWNLOAD_DB_FIREBASE_ALLOWED = false && !DOWNLOAD_DB_FILE_ALLOWED;
    public static final boolean DOWNLOAD_DB_FTP_ALLOWED = false && !DOWNLOAD_DB_FILE_ALLOWED;
}
