/*
 * Gson target for the downloaded JSON database: the book, fanfic, ad and application maps keyed by
 * entry key, plus the book and fanfic versions, which stay 0 when absent.
 */
package com.calronix.app.model.data;

import com.torbetia.alexandrov.library.model.data.FirebaseAd;
import com.torbetia.alexandrov.library.model.data.FirebaseApplication;

import java.util.HashMap;

public class FileDb
{
    public HashMap<String,FirebaseBookInfo> fanfics;
    public HashMap<String,FirebaseBookInfo> books;
    public HashMap<String,FirebaseAd> ads;
    public HashMap<String,FirebaseApplication> apps;

    public int booksVersion;
    public int fanficsVersion;
}
