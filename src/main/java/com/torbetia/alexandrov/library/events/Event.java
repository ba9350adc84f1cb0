/*
 * Holds the task data that produced the event; getTaskType reads the type from it, so an event
 * built with null data fails there.
 */
package com.torbetia.alexandrov.library.events;

import com.torbetia.alexandrov.library.tasks.data.DataTaskData;

/**
 * The result of a data task, published on the EventBus.
 */
public class Event {
    private DataTaskData m_data;

    public Event(DataTaskData data) {
        m_data = data;
    }

    public DataTaskData getData() {
        return m_data;
    }

    public DataTaskData.TaskType getTaskType() {
        return m_data.getTaskType();
    }
}
