/*
 * Hands out one shared Gson, built on first use. The method is synchronized, so concurrent first
 * calls still get the same instance.
 */
package com.torbetia.alexandrov.library.utils;

import com.google.gson.Gson;

public class SingletonGson {
    private static Gson m_instance = null;

    public static synchronized Gson getInstance() {
        if (m_instance == null) {
            m_instance = new Gson();
        }
        return m_instance;
    }
}
