/*
 * Runs a queue of background data tasks inside a started Android service. Each task is built from
 * a DataTaskData passed in the start intent, and the service stops itself once the queue is empty.
 * Every start request and every task completion callback ends the same way: queue what is needed,
 * start each created task that no earlier task in the sorted list blocks, then check whether the
 * list is empty. A successful app info download chains the optional file database download and
 * then four list downloads. When a task needs the network and none is up, the service listens for
 * connectivity and retries pending tasks on connect, while subclasses supply the download task
 * factories and the file database switch.
 */
package com.torbetia.alexandrov.library.services;

import android.app.Service;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.manager.NetworkManager;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.tasks.data.AdArrayReadTask;
import com.torbetia.alexandrov.library.tasks.data.AppInfoDownloadTask;
import com.torbetia.alexandrov.library.tasks.data.ApplicationArrayReadTask;
import com.torbetia.alexandrov.library.tasks.data.BookInfoArrayReadTask;
import com.torbetia.alexandrov.library.tasks.data.DataTask;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;

import java.util.ArrayList;
import java.util.Collections;

public abstract class DataService extends Service implements NetworkManager.INetworkListener{
    public DataService() {
    }

    public static final String INTENT_DATA_TASK_DATA = "data_task_data";

    /**
     * Shared by every instance through the static field; while it is null, each start request also
     * queues an app info download.
     */
    public static AppInfo g_appInfo = null;

    protected boolean m_waitNetwork = false;
    protected int m_startId = 0;

    //region Data tasks
    protected ArrayList<DataTask> m_tasks=new ArrayList<>(10);
    //endregion
    //region Event overriders
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (g_appInfo==null){
            queueTask(createTask(new DataTaskData(DataTaskData.TaskType.DownloadAppInfo)));
        }

        DataTaskData taskData=intent.getParcelableExtra(INTENT_DATA_TASK_DATA);
        DataTask task = createTask(taskData);
        // createTask returns null for a task type it has no case for, and then nothing is queued
        // for this intent.
        if (task!=null)
            queueTask(task);
        startTasks(NetworkManager.getInstance().isNetworkConnected(this));

        // The latest start id is kept so that checkStop can only stop the service for the most
        // recent request, because Android's stopSelf(int) ignores an id that is not the latest.
        m_startId=startId;
        checkStop();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // Cancel all running tasks
        for (DataTask task:m_tasks){
            if (task.getTaskState()==DataTask.TaskState.Started){
                task.cancel(false);
            }
        }
        m_tasks.clear();

        super.onDestroy();
    }
    //endregion
    //region Callbacks from DataTask class
    public void downloadCompleted(DataTaskData taskData){
        // Completed tasks are dropped first so that the later start pass and checkStop see only
        // pending or running tasks.
        removeCompletedTasks();

        switch (taskData.getTaskResult()){
            case Success:
                switch (taskData.getTaskType()){
                    // When the file database download is not allowed there is no return, so
                    // control falls through into the DownloadFileDb case and the four list
                    // downloads are queued right after app info.
                    case DownloadAppInfo:
                        if (isDownloadFileDbAllowed()){
                            // Set database initialization task first
                            queueTask(createTask(new DataTaskData(DataTaskData.TaskType.DownloadFileDb)));
                            startTasks(NetworkManager.getInstance().isNetworkConnected(this));
                            checkStop();
                            return;
                        }
                    case DownloadFileDb:
                        queueTask(createTask(new DataTaskData(DataTaskData.TaskType.DownloadApplications)));
                        queueTask(createTask(new DataTaskData(DataTaskData.TaskType.DownloadAds)));
                        queueTask(createTask(new DataTaskData(DataTaskData.TaskType.DownloadBooks)));
                        queueTask(createTask(new DataTaskData(DataTaskData.TaskType.DownloadFanfics)));
                        break;


                }


                break;
            // With the network up, a failed task is not requeued, so it simply leaves the queue.
            case Fail:
                // Without network, requeue the task and wait for the connection
                if (!NetworkManager.getInstance().isNetworkConnected(this)) {
                    queueTask(createTask(taskData));
                    startWaitNetwork();
                }
                break;
        }

        startTasks(NetworkManager.getInstance().isNetworkConnected(this));
        checkStop();

    }
    //endregion

    @Override
    public synchronized void onNetworkStateChanged(NetworkInfo.DetailedState state) {
        // Only a CONNECTED state while waiting matters; listening stops before the start pass,
        // which is told the network is up without asking the manager again.
        if (m_waitNetwork && state==NetworkInfo.DetailedState.CONNECTED) {
            stopWaitNetwork();
            startTasks(true);

        }
    }

    //region Auxiliary methods
    protected synchronized void startWaitNetwork(){
        // The flag keeps the service from registering with NetworkManager more than once, however
        // many tasks are waiting for the network.
        if (!m_waitNetwork){
            m_waitNetwork=true;
            NetworkManager.getInstance().startListen(this,this);
        }
    }

    protected synchronized void stopWaitNetwork(){
        if (m_waitNetwork) {
            NetworkManager.getInstance().stopListen(this);
            m_waitNetwork = false;
        }
    }

    protected synchronized void checkStop(){
        if (m_tasks.size()==0){
            stopSelf(this.m_startId);
        }
    }

    protected synchronized void queueTask(DataTask dataTask){
        // Duplicates are judged by DataTask equality, and the list is re-sorted after every add so
        // that startTasks can treat earlier entries as the ones that may block later ones.
        if (!m_tasks.contains(dataTask)){
            m_tasks.add(dataTask);
            Collections.sort(m_tasks);
        }
    }

    protected synchronized void removeCompletedTasks(){
        DataTask task;
        // The loop walks by index so entries can be removed during the walk; cnt steps back after
        // a removal so the element shifted into that slot is not skipped.
        for (int cnt=0;cnt<m_tasks.size();cnt++){
            task=m_tasks.get(cnt);
            if (task.getTaskState()==DataTask.TaskState.Completed){
                m_tasks.remove(cnt);
                cnt--;
            }
        }
    }

    protected void startTasks(boolean networkConnected){
        DataTask task;
        // A task in Created state starts only if no task before it in the list blocks it; for
        // example, with list [A running, B created], B starts only when B.isBlockingTask(A) is
        // false.
        for (int forCnt=0;forCnt<m_tasks.size();forCnt++){
            task=m_tasks.get(forCnt);
            if (task.getTaskState()==DataTask.TaskState.Created){

                for (int backCnt=forCnt-1;backCnt>=0;backCnt--){
                    if (task.isBlockingTask(m_tasks.get(backCnt))){
                        task=null;
                        break;
                    }
                }

                if (task!=null) {
                    // A task that needs the network while none is up stays in Created state and is
                    // retried by the next start pass, such as the one after a CONNECTED event.
                    if (!networkConnected && task.isNetworkRequired()) {
                        // Wait for network
                        startWaitNetwork();
                    } else {

                        task.start();
                    }
                }
            }
        }

        // Sorted again after the pass so the list keeps the order that queueTask and the blocking
        // check rely on.
        Collections.sort(m_tasks);
    }
    //endregion
//region Task creation
    protected DataTask createTask(DataTaskData taskData){
        // Read tasks are built here, app info uses the private factory, and every other download
        // type goes to a subclass factory; a type without a case yields null.
        DataTask task=null;
        switch (taskData.getTaskType()){
            case DownloadAppInfo:
                task=createAppInfoDownloadTask(taskData);
                break;
            case DownloadFileDb:
                task=createFileDbDownloadTask(taskData);
                break;
            case ReadApplications:
                task=new ApplicationArrayReadTask(this,taskData);
                break;
            case ReadAds:
                task=new AdArrayReadTask(this,taskData);
                break;
            case ReadBooks:
                task=new BookInfoArrayReadTask(this,taskData, BookInfoDbHelper.BookInfoType.Books);
                break;
            case ReadFanfics:
                task=new BookInfoArrayReadTask(this,taskData, BookInfoDbHelper.BookInfoType.Fanfics);
                break;
            case ReadAllBooks:
                task=new BookInfoArrayReadTask(this,taskData, BookInfoDbHelper.BookInfoType.all);
                break;
            case DownloadApplications:
                task=createApplicationsDownloadTask(taskData);
                break;
            case DownloadAds:
                task=createAdsDownloadTask(taskData);
                break;
            case DownloadBooks:
                task=createBookInfosDownloadTask(taskData,false);
                break;
            case DownloadFanfics:
                task=createBookInfosDownloadTask(taskData,true);
                break;
        }

        return task;
    }

    private DataTask createAppInfoDownloadTask(DataTaskData taskData){
        return new AppInfoDownloadTask(this,taskData);
    }

    /**
     * Decides whether a successful app info download is followed by the file database download or
     * goes straight to the four list downloads.
     */
    protected abstract boolean isDownloadFileDbAllowed();

    protected abstract DataTask createFileDbDownloadTask(DataTaskData taskData);

    protected abstract DataTask createApplicationsDownloadTask(DataTaskData taskData);

    protected abstract DataTask createAdsDownloadTask(DataTaskData taskData);

    /**
     * createTask passes false for DownloadBooks and true for DownloadFanfics.
     */
    protected abstract DataTask createBookInfosDownloadTask(DataTaskData taskData, boolean isFanfic);

    //endregion

    public abstract boolean isDownloadFirebaseDbAllowed();
}
