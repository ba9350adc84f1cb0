/*
 * Base class of every data task: an AsyncTask whose background step returns an Event built around
 * the shared DataTaskData. The service uses the task state, the comparison and isBlockingTask to
 * pick which queued task to start next, then calls start to run it. onPostExecute then marks the
 * task Completed, posts the event and tells the service through downloadCompleted.
 */
package com.torbetia.alexandrov.library.tasks.data;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.events.EventBus;
import com.torbetia.alexandrov.library.services.DataService;

import java.util.concurrent.CountDownLatch;

/**
 * A task of DataService. When it ends it publishes its event on the EventBus and reports to the
 * service. Tasks sort running ones first, then by task type, which is the order they run in;
 * two tasks of one type are equal, so the service queues a type once.
 */
public abstract class DataTask extends AsyncTask<Void, Void, Event> implements Comparable<DataTask> {
    /**
     * The state only moves forward: Created, then Started, then Completed. The order of the
     * constants is used by compareTo.
     */
    public enum TaskState {
        Created,
        Started,
        Completed
    }

    protected DataService m_service;
    protected DataTaskData m_data;
    private TaskState m_taskState = TaskState.Created;

    public DataTask(DataService service, DataTaskData data) {
        m_service = service;
        m_data = data;
    }

    public TaskState getTaskState() {
        return m_taskState;
    }

    /**
     * Tasks run in parallel to other AsyncTasks, such as a book being loaded.
     */
    public void start() {
        // Set before execution, so a task that is started but not yet running already counts as
        // Started in isBlockingTask and compareTo.
        m_taskState = TaskState.Started;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isNetworkRequired() {
        // Depends on the enum names: every constant that begins with Download needs the network,
        // so renaming a constant changes this answer.
        return m_data.getTaskType().name().startsWith("Download");
    }

    /**
     * True when this task must wait for the other one. Downloads wait for app info and the file
     * database they are built from; a read waits while its list is being downloaded.
     */
    public boolean isBlockingTask(DataTask other) {
        // A finished task never blocks. A download that is only Created still blocks the downloads
        // in the switch below.
        if (other.m_taskState == TaskState.Completed) {
            return false;
        }
        DataTaskData.TaskType type = m_data.getTaskType();
        DataTaskData.TaskType otherType = other.m_data.getTaskType();
        // For example, DownloadBooks against a queued DownloadFileDb gives true. ReadBooks against
        // DownloadBooks gives true only once that download is Started. DownloadAppInfo falls to
        // the default, where isReadOf is false, so nothing ever blocks it.
        switch (type) {
            case DownloadFileDb:
                return otherType == DataTaskData.TaskType.DownloadAppInfo;
            case DownloadApplications:
            case DownloadAds:
            case DownloadBooks:
            case DownloadFanfics:
                return otherType == DataTaskData.TaskType.DownloadAppInfo || otherType == DataTaskData.TaskType.DownloadFileDb;
            default:
                return other.m_taskState == TaskState.Started && isReadOf(type, otherType);
        }
    }

    private static boolean isReadOf(DataTaskData.TaskType read, DataTaskData.TaskType download) {
        switch (read) {
            case ReadApplications:
                return download == DataTaskData.TaskType.DownloadApplications;
            case ReadAds:
                return download == DataTaskData.TaskType.DownloadAds;
            case ReadBooks:
                return download == DataTaskData.TaskType.DownloadBooks;
            case ReadFanfics:
                return download == DataTaskData.TaskType.DownloadFanfics;
            case ReadAllBooks:
                return download == DataTaskData.TaskType.DownloadBooks || download == DataTaskData.TaskType.DownloadFanfics;
            default:
                return false;
        }
    }

    @Override
    protected void onPostExecute(Event event) {
        // Runs on the main thread. The state changes before the event goes out, so handlers and
        // the service already see this task as finished.
        m_taskState = TaskState.Completed;
        EventBus.post(event);
        m_service.downloadCompleted(m_data);
    }

    @Override
    protected void onCancelled(Event event) {
        // A cancelled task ends here instead: it becomes Completed but posts no event and does not
        // call downloadCompleted.
        m_taskState = TaskState.Completed;
    }

    @Override
    public int compareTo(@NonNull DataTask other) {
        if (m_taskState != other.m_taskState) {
            // The reversed comparison puts higher states first: Completed, then Started, then
            // Created. For example, a Started task compared with a Created one returns
            // Created.compareTo(Started), which is negative.
            return other.m_taskState.compareTo(m_taskState);
        }
        return m_data.getTaskType().compareTo(other.m_data.getTaskType());
    }

    @Override
    public boolean equals(Object obj) {
        // Task data other than the type is ignored. hashCode uses the same type, so these tasks
        // work as keys in hash sets.
        return obj instanceof DataTask && m_data.getTaskType() == ((DataTask) obj).m_data.getTaskType();
    }

    @Override
    public int hashCode() {
        return m_data.getTaskType().hashCode();
    }

    /**
     * Waits on this background thread for a callback that arrives on the main thread.
     */
    protected void await(CountDownLatch latch) {
        try {
            // Returns once the listener counts down. An interrupt ends the wait early and leaves
            // the result slot as it was, possibly still null.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
