/*
 * Reads and replaces the stored Application rows through the shared DbHelper, wrapping what is
 * read in an ApplicationArray.
 */
package com.torbetia.alexandrov.library.db;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.ApplicationArray;

import java.util.List;

public class ApplicationDbHelper {
    private DbHelper m_dbHelper = LibraryApplication.getInstance().getDbHelper();

    /**
     * The stored applications, or null when they cannot be read.
     */
    public ApplicationArray getAll() {
        List<Application> list = m_dbHelper.getAll(Application.class);
        if (list == null) {
            // Null is passed on instead of an empty array, so a failed read stays distinct from
            // having no rows.
            return null;
        }
        ApplicationArray applications = new ApplicationArray();
        applications.addAll(list);
        return applications;
    }

    public void setAll(ApplicationArray applications) {
        m_dbHelper.setAll(Application.class, applications);
    }
}
