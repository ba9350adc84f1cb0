/*
 * Reads and replaces the stored Ad rows through the application's shared DbHelper, copying the
 * read result into an ArrayList.
 */
package com.torbetia.alexandrov.library.db;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.model.data.Ad;

import java.util.ArrayList;
import java.util.List;

public class AdDbHelper {
    /**
     * Taken from LibraryApplication when this helper is created, so the application instance must
     * exist first.
     */
    private DbHelper m_dbHelper = LibraryApplication.getInstance().getDbHelper();

    /**
     * The stored ads, or null when they cannot be read.
     */
    public ArrayList<Ad> getAll() {
        List<Ad> ads = m_dbHelper.getAll(Ad.class);
        // A null result stays null, so callers can tell a failed read from an empty table.
        return ads != null ? new ArrayList<>(ads) : null;
    }

    public void setAll(ArrayList<Ad> ads) {
        m_dbHelper.setAll(Ad.class, ads);
    }
}
