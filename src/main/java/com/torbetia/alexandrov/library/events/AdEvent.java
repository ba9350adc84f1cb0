/*
 * Event that carries the list of ads a data task read, alongside the task data it came from.
 */
package com.torbetia.alexandrov.library.events;

import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;

import java.util.ArrayList;

public class AdEvent extends Event {
    private ArrayList<Ad> m_ads;

    public AdEvent(DataTaskData data, ArrayList<Ad> ads) {
        super(data);
        m_ads = ads;
    }

    /**
     * Null when no ads could be read.
     */
    public ArrayList<Ad> getAds() {
        return m_ads;
    }
}
