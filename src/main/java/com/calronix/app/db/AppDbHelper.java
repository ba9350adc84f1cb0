/*
 * Passes the database file name and version 1 to the shared DbHelper, and reports the same name
 * from getDbFileName so the two cannot differ.
 */
package com.calronix.app.db;

import android.content.Context;

import com.torbetia.alexandrov.library.db.DbHelper;

/**
 * The app's database: its file name and schema version.
 */
public class AppDbHelper extends DbHelper {

    private static final String DATABASE_NAME = "calronix_books.db";
    private static final int DATABASE_VERSION = 1;

    public AppDbHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public String getDbFileName() {
        return DATABASE_NAME;
    }
}
