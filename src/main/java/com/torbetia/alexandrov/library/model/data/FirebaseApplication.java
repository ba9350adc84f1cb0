/*
 * A plain field holder, turned into a stored Application by its constructor.
 */
package com.torbetia.alexandrov.library.model.data;

/**
 * Application entry as stored.
 */
public class FirebaseApplication {
    public String name = "";
    public String packageName = "";
    public String icon = "";
}
