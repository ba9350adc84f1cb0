/*
 * Holds a task type, set once at construction, and a result that the task sets as it finishes; a
 * null result means none yet. Both are written to a Parcel as enum ordinals, with -1 standing for
 * a null result. The Parcel constructor reads them back in the same order.
 */
package com.torbetia.alexandrov.library.tasks.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a data task is asked to do and how it ended. It travels to DataService as an intent extra.
 */
public class DataTaskData implements Parcelable {
    /**
     * The order is the order in which queued tasks run: app info, the file database, then the
     * lists they describe.
     */
    public enum TaskType {
        /**
         * Changing the order of these constants changes both the run order and the parcelled
         * ordinals.
         */
        DownloadAppInfo,
        DownloadFileDb,
        DownloadApplications,
        DownloadAds,
        DownloadBooks,
        DownloadFanfics,
        ReadApplications,
        ReadAds,
        ReadBooks,
        ReadFanfics,
        ReadAllBooks
    }

    public enum TaskResult {
        Success,
        Fail,
        Unnecessary
    }

    private TaskType m_taskType;
    private TaskResult m_taskResult = null;

    public DataTaskData(TaskType taskType) {
        m_taskType = taskType;
    }

    public TaskType getTaskType() {
        return m_taskType;
    }

    public TaskResult getTaskResult() {
        return m_taskResult;
    }

    public void setTaskResult(TaskResult taskResult) {
        m_taskResult = taskResult;
    }

    // <editor-fold defaultstate="collapsed" desc="Parcelable">

    protected DataTaskData(Parcel in) {
        // Reads must follow writeToParcel's order: the type first, then the result.
        m_taskType = TaskType.values()[in.readInt()];
        int result = in.readInt();
        // Any negative value maps back to null; for example, 1 gives Fail.
        m_taskResult = result >= 0 ? TaskResult.values()[result] : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(m_taskType.ordinal());
        // -1 marks a null result because no ordinal is negative.
        dest.writeInt(m_taskResult != null ? m_taskResult.ordinal() : -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DataTaskData> CREATOR = new Creator<DataTaskData>() {
        @Override
        public DataTaskData createFromParcel(Parcel in) {
            return new DataTaskData(in);
        }

        @Override
        public DataTaskData[] newArray(int size) {
            return new DataTaskData[size];
        }
    };

    // </editor-fold>
}
