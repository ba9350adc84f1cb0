/*
 * Runs on an AsyncTask background thread. It starts a one-shot read of the app info node, blocks
 * until the listener fires, and then turns the outcome into a task result. On success the value
 * goes into the static DataService.g_appInfo. Other tasks read it later, such as
 * ApplicationArrayDownloadTask when it saves the applications' database version.
 */
package com.torbetia.alexandrov.library.tasks.data;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.AppInfo;
import com.torbetia.alexandrov.library.services.DataService;

import java.util.concurrent.CountDownLatch;

/**
 * Reads the "app_info" node of the database into DataService.g_appInfo.
 */
public class AppInfoDownloadTask extends DataTask {
    public AppInfoDownloadTask(DataService service, DataTaskData data) {
        super(service, data);
    }

    @Override
    protected Event doInBackground(Void... args) {
        // A one-element array is used because the anonymous listener can only capture final
        // locals. The listener writes the value here, and this thread reads it after the latch
        // opens.
        final AppInfo[] appInfo = new AppInfo[1];
        final CountDownLatch latch = new CountDownLatch(1);
        FirebaseDatabase.getInstance().getReference("app_info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                appInfo[0] = dataSnapshot.getValue(AppInfo.class);
                latch.countDown();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Counting down on cancel too keeps the await from blocking forever. The slot
                // stays null, which gives Fail.
                latch.countDown();
            }
        });
        await(latch);

        // The value is also null when the node is missing, since getValue then returns null.
        if (appInfo[0] != null) {
            DataService.g_appInfo = appInfo[0];
            m_data.setTaskResult(DataTaskData.TaskResult.Success);
        } else {
            m_data.setTaskResult(DataTaskData.TaskResult.Fail);
        }
        return new Event(m_data);
    }
}
