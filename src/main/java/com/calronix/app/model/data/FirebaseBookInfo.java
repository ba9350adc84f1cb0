/*
 * Shape of one book or fanfic entry as stored. Fields missing from an entry keep these empty
 * defaults.
 */
package com.calronix.app.model.data;

public class FirebaseBookInfo
{
    public String title = "";
    public String author = "";
    public String desc = "";
    public String url = "";
    public String cover = "";
    public String series = "";
    public String group = "";
    public Long number = 0L;
}
