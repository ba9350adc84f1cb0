/*
 * A plain field holder, turned into a stored Ad by the Ad constructor.
 */
package com.torbetia.alexandrov.library.model.data;

/**
 * Ad entry as stored: its picture and the address it leads to.
 */
public class FirebaseAd {
    public String image = "";
    public String url = "";
}
