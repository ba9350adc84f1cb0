/*
 * Stores another app's name, package and icon as an ORMLite row, filled field by field from a
 * FirebaseApplication by the copying constructor.
 */
package com.torbetia.alexandrov.library.model.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Another app of the maker.
 */
@DatabaseTable(tableName = "application")
public class Application {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    public String name = "";
    @DatabaseField
    public String packageName = "";
    @DatabaseField
    public String icon = "";

    /**
     * No-argument constructor that ORMLite needs to build the rows it reads.
     */
    public Application() {
    }

    public Application(FirebaseApplication firebaseApplication) {
        name = firebaseApplication.name;
        packageName = firebaseApplication.packageName;
        icon = firebaseApplication.icon;
    }
}
