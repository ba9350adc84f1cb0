/*
 * Subclasses choose the source, the stored kind and the version bookkeeping; this class fixes the
 * order of steps. The version to load is fetched once. The list comes from Firebase when the
 * service allows it, or from the file source otherwise. User state is carried over from the stored
 * list, and only then is the list written and its version saved. On Unnecessary or Fail the stored
 * list is read again, so listeners always get a list.
 */
package com.torbetia.alexandrov.library.tasks.data;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.events.BookInfoEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.services.DataService;
import com.torbetia.alexandrov.library.utils.BookUtils;

import java.util.concurrent.CountDownLatch;

/**
 * Downloads the books or the fanfics, from Firebase or from the file database, and stores them.
 * A book keeps what the user did with it; a book new to the list gets the loaded version, which
 * marks it new. The event carries the stored list, also when nothing was downloaded.
 */
public abstract class BookInfoArrayDownloadTask extends DataTask {
    /**
     * Picks the Fanfics or the Books table when the list is written.
     */
    protected boolean m_fanfics;
    protected BookInfoDbHelper m_bookInfoDbHelper;

    public BookInfoArrayDownloadTask(DataService service, DataTaskData data, boolean fanfics) {
        super(service, data);
        m_fanfics = fanfics;
        m_bookInfoDbHelper = new BookInfoDbHelper();
    }

    protected abstract boolean isDownloadNecessary();

    /**
     * Null when there is nothing to load from.
     */
    protected abstract BookInfoArray loadFromFile();

    protected abstract DatabaseReference getFirebaseReference();

    protected abstract int getLoadingDbVersion();

    protected abstract void saveLoadedDbVersion(int version);

    /**
     * The stored books of this task's kind.
     */
    protected abstract BookInfoArray getAll();

    protected abstract BookInfo createObject(DataSnapshot snapshot);

    @Override
    protected Event doInBackground(Void... args) {
        if (!isDownloadNecessary()) {
            m_data.setTaskResult(DataTaskData.TaskResult.Unnecessary);
            return new BookInfoEvent(m_data, getAll());
        }
        // Read once, so the same number goes to new books and to the saved version.
        int version = getLoadingDbVersion();
        BookInfoArray bookInfos = m_service.isDownloadFirebaseDbAllowed() ? loadFromFirebase() : loadFromFile();
        // The stored table and the saved version stay untouched on this path.
        if (bookInfos == null || isCancelled()) {
            m_data.setTaskResult(DataTaskData.TaskResult.Fail);
            return new BookInfoEvent(m_data, getAll());
        }
        // Must run before setAll, which overwrites the stored rows this step reads from.
        keepUserState(bookInfos, getAll(), version);
        m_bookInfoDbHelper.setAll(bookInfos, m_fanfics ? BookInfoDbHelper.BookInfoType.Fanfics : BookInfoDbHelper.BookInfoType.Books);
        // Saved only once the list is written, so a run that fails earlier leaves the old version
        // saved.
        saveLoadedDbVersion(version);
        BookUtils.checkNewBooks(bookInfos, m_fanfics);
        m_data.setTaskResult(DataTaskData.TaskResult.Success);
        return new BookInfoEvent(m_data, bookInfos);
    }

    /**
     * A loaded book that is stored already takes over the stored one's files, text marks, reading
     * position, read flag and version; one new to the list gets the loaded version.
     */
    protected static void keepUserState(BookInfoArray loaded, BookInfoArray stored, int version) {
        // Matching goes through stored.indexOf, so BookInfo's equals decides which books are the
        // same. For example, stored {A with dbVersion 3} and loaded {A, B} with version 5 give A
        // dbVersion 3 plus A's stored user state, and B dbVersion 5.
        for (BookInfo bookInfo : loaded) {
            int index = stored.indexOf(bookInfo);
            if (index >= 0) {
                BookInfo storedBookInfo = stored.get(index);
                bookInfo.copyUserState(storedBookInfo);
                bookInfo.dbVersion = storedBookInfo.dbVersion;
            } else {
                bookInfo.dbVersion = version;
            }
        }
    }

    private BookInfoArray loadFromFirebase() {
        final BookInfoArray[] result = new BookInfoArray[1];
        final CountDownLatch latch = new CountDownLatch(1);
        // Each child of the node becomes one BookInfo through createObject, in the order Firebase
        // returns the children.
        getFirebaseReference().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                BookInfoArray bookInfos = new BookInfoArray();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    bookInfos.add(createObject(child));
                }
                result[0] = bookInfos;
                latch.countDown();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read counts down with the result still null, so doInBackground fails
                // and returns the stored list.
                latch.countDown();
            }
        });
        await(latch);
        return result[0];
    }
}
