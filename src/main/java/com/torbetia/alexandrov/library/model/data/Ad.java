/*
 * Stores an ad picture and its target as an ORMLite row, filled from a FirebaseAd by the copying
 * constructor.
 */
package com.torbetia.alexandrov.library.model.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An offline ad: a picture that leads to an address when tapped.
 */
@DatabaseTable(tableName = "ad")
public class Ad implements Serializable {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    public String image = "";
    @DatabaseField
    public String url = "";

    /**
     * No-argument constructor for ORMLite.
     */
    public Ad() {
    }

    public Ad(FirebaseAd firebaseAd) {
        image = firebaseAd.image;
        url = firebaseAd.url;
    }
}
