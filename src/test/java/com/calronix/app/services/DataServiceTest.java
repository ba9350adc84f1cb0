/*
 * Runs the data service end to end and checks its task ordering in isolation. Tasks start when the
 * service is sent an intent with a DataTaskData. Results arrive as events on the EventBus; the
 * subscriber appends them to m_events, and await polls that list for a task type. restartProcess
 * drops the service's static app info and file database, and setUp also resets the stored database
 * versions, so every test begins as a first start. One test rewrites the JSON files in the rule's
 * data directory to stage a new books version.
 */
package com.calronix.app.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.calronix.app.AppTestRule;
import com.calronix.app.tasks.db.BookInfoArrayDownloadTask;
import com.calronix.app.tasks.db.FileDbDownloadTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.events.AdEvent;
import com.torbetia.alexandrov.library.events.BookInfoEvent;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.events.EventBus;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.data.AppInfoDownloadTask;
import com.torbetia.alexandrov.library.tasks.data.BookInfoArrayReadTask;
import com.torbetia.alexandrov.library.tasks.data.DataTask;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData.TaskResult;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData.TaskType;
import com.torbetia.alexandrov.library.utils.BookUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    /**
     * Copy-on-write, so event and types iterate over a snapshot while the bus may add events from
     * another thread.
     */
    private final List<Event> m_events = new CopyOnWriteArrayList<>();
    private final Subscriber<Event> m_subscriber = new Subscriber<Event>() {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(Event event) {
            // Every event is kept in arrival order for the lookups.
            m_events.add(event);
        }
    };
    private Context m_context;
    private LibrarySettingsManager m_settings;

    @Before
    public void setUp() {
        m_context = RuntimeEnvironment.getApplication();
        // Drops the cached app info and file database.
        restartProcess();
        // The settings manager outlives a test's application: back to a first start's versions.
        m_settings = LibraryApplication.getInstance().getSettingsManager();
        // Zero books and fanfics versions, both stored and shown, make every download necessary
        // and every book unseen.
        for (String key : new String[]{"db_version_books", "db_version_fanfics", "db_version_shown_books", "db_version_shown_fanfics"}) {
            m_settings.set(key, 0);
        }
        m_settings.remove("db_version_ads");
        m_settings.remove("db_version_apps");
        // new_books starts false, so the check after the sync shows that the download set it.
        m_settings.set("new_books", false);
        // Subscribes before any task starts, so no event is missed.
        EventBus.observeOn(m_subscriber);
    }

    @After
    public void tearDown() {
        // Unsubscribing keeps later tests' events out of this list.
        m_subscriber.unsubscribe();
    }

    @Test
    public void syncStoresEverythingAndSecondStartIsUnnecessary() throws Exception {
        // Starting the app info download alone sets off the rest of the sync; the test then waits
        // for each of the sync's final events.
        start(TaskType.DownloadAppInfo);
        BookInfoEvent books = (BookInfoEvent) await(TaskType.DownloadBooks);
        BookInfoEvent fanfics = (BookInfoEvent) await(TaskType.DownloadFanfics);
        AdEvent ads = (AdEvent) await(TaskType.DownloadAds);
        await(TaskType.DownloadApplications);

        // App info comes first and the file database second, before any data download.
        assertEquals(Arrays.asList(TaskType.DownloadAppInfo, TaskType.DownloadFileDb), types().subList(0, 2));
        for (Event event : m_events) {
            assertEquals(event.getTaskType().name(), TaskResult.Success, event.getData().getTaskResult());
        }
        assertEquals(5, books.getBookInfos().size());
        assertEquals(2, fanfics.getBookInfos().size());
        assertEquals(new File(app.dataDir, "storage/ads/ad1.png").toURI().toString(), ads.getAds().get(0).image);
        BookInfoDbHelper bookInfoDbHelper = new BookInfoDbHelper();
        assertEquals(5, bookInfoDbHelper.getAllBooks().size());
        assertEquals(2, bookInfoDbHelper.getAllFanfics().size());
        assertEquals(1, LibraryApplication.getInstance().getDbHelper().getDao(Ad.class).countOf());
        assertEquals(1, LibraryApplication.getInstance().getDbHelper().getDao(Application.class).countOf());
        // The first sync records that there are new books.
        assertEquals(true, m_settings.get("new_books"));

        m_events.clear();
        start(TaskType.ReadBooks);
        start(TaskType.ReadAllBooks);
        start(TaskType.ReadAds);
        assertEquals(5, ((BookInfoEvent) await(TaskType.ReadBooks)).getBookInfos().size());
        // ReadAllBooks returns books and fanfics together, 5 plus 2.
        assertEquals(7, ((BookInfoEvent) await(TaskType.ReadAllBooks)).getBookInfos().size());
        assertEquals(1, ((AdEvent) await(TaskType.ReadAds)).getAds().size());

        m_events.clear();
        // The cached app info and file database are dropped while the stored versions stay. The
        // second sync therefore fetches app info again and finds every download Unnecessary.
        restartProcess();
        start(TaskType.DownloadAppInfo);
        for (TaskType type : new TaskType[]{TaskType.DownloadApplications, TaskType.DownloadAds, TaskType.DownloadBooks, TaskType.DownloadFanfics}) {
            assertEquals(type.name(), TaskResult.Unnecessary, await(type).getData().getTaskResult());
        }
        // Even an unnecessary books download still carries the five stored books.
        assertEquals(5, ((BookInfoEvent) await(TaskType.DownloadBooks)).getBookInfos().size());
    }

    @Test
    public void downloadWaitsForNetwork() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivityManager.getActiveNetworkInfo();
        // Robolectric's connectivity manager now reports a disconnected Wi-Fi network.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        start(TaskType.DownloadBooks);
        app.runServices();
        shadowOf(Looper.getMainLooper()).idle();
        // With no network, running the services and the looper yields no event: the task waits
        // rather than failing.
        assertTrue(m_events.isEmpty());

        shadowOf(connectivityManager).setActiveNetworkInfo(connected);
        // Restoring the network and broadcasting the connectivity change lets the waiting download
        // run.
        m_context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(TaskResult.Success, await(TaskType.DownloadBooks).getData().getTaskResult());
        assertEquals(5, new BookInfoDbHelper().getAllBooks().size());
    }

    @Test
    public void tasksRunInTypeOrderBehindWhatTheyNeed() throws Exception {
        DataService service = Robolectric.buildService(DataService.class).create().get();
        DataTask readBooks = new BookInfoArrayReadTask(service, new DataTaskData(TaskType.ReadBooks), BookInfoDbHelper.BookInfoType.Books);
        DataTask books = new BookInfoArrayDownloadTask(service, new DataTaskData(TaskType.DownloadBooks), false);
        DataTask fanfics = new BookInfoArrayDownloadTask(service, new DataTaskData(TaskType.DownloadFanfics), true);
        DataTask fileDb = new FileDbDownloadTask(service, new DataTaskData(TaskType.DownloadFileDb));
        DataTask appInfo = new AppInfoDownloadTask(service, new DataTaskData(TaskType.DownloadAppInfo));
        List<DataTask> tasks = new ArrayList<>(Arrays.asList(readBooks, fanfics, books, fileDb, appInfo));
        // Sorting follows task type order: app info, file database, books, fanfics, then reading.
        Collections.sort(tasks);
        assertEquals(Arrays.asList(appInfo, fileDb, books, fanfics, readBooks), tasks);
        // A new task with the same type and arguments equals the first, so equality does not
        // depend on identity.
        assertEquals(books, new BookInfoArrayDownloadTask(service, new DataTaskData(TaskType.DownloadBooks), false));

        // A task is blocked by the one it follows: the file database waits for app info and books
        // wait for the file database, while books and fanfics don't block each other.
        assertTrue(fileDb.isBlockingTask(appInfo));
        assertFalse(appInfo.isBlockingTask(fileDb));
        assertTrue(books.isBlockingTask(fileDb));
        assertFalse(books.isBlockingTask(fanfics));
        // A read is blocked by the books download only while that download is running.
        assertFalse(readBooks.isBlockingTask(books));
        assertTrue(books.isNetworkRequired());
        assertFalse(readBooks.isNetworkRequired());

        books.start();
        assertTrue(readBooks.isBlockingTask(books));
        assertFalse(readBooks.isBlockingTask(fanfics));
        Collections.sort(tasks);
        // A started task sorts ahead of the waiting ones.
        assertEquals(books, tasks.get(0));
        app.waitFor(() -> books.getTaskState() == DataTask.TaskState.Completed);
        // Once completed, it blocks nothing.
        assertFalse(readBooks.isBlockingTask(books));
        assertFalse(fanfics.isBlockingTask(books));
    }

    @Test
    public void redownloadKeepsUserStateAndMarksNewBooks() throws Exception {
        start(TaskType.DownloadAppInfo);
        await(TaskType.DownloadBooks);
        BookInfoDbHelper bookInfoDbHelper = new BookInfoDbHelper();
        // Gives book1 user state that a redownload must keep: its files, start offset and read
        // flag.
        BookInfo read = find(bookInfoDbHelper.getAllBooks(), "book1");
        read.fileCover = "cover.png";
        read.fileText = "text.txt";
        read.startOffset = 500;
        read.setRead();
        bookInfoDbHelper.set(read);
        // Version 1 is recorded as shown, so books from version 1 no longer count as new.
        m_settings.set("db_version_shown_books", 1);

        JsonObject fileDb = readJson("storage/db.json");
        // Raising booksVersion in db.json and m_dbVersionBooks in the app info to 2 makes the next
        // sync download books again. The entry under "books5" is moved to the key "books6".
        fileDb.addProperty("booksVersion", 2);
        JsonObject books = fileDb.getAsJsonObject("books");
        books.add("books6", books.remove("books5"));
        writeJson("storage/db.json", fileDb);
        JsonObject database = readJson("database.json");
        database.getAsJsonObject("app_info").addProperty("m_dbVersionBooks", 2);
        writeJson("database.json", database);

        m_events.clear();
        restartProcess();
        start(TaskType.DownloadAppInfo);
        assertEquals(TaskResult.Success, await(TaskType.DownloadBooks).getData().getTaskResult());

        BookInfoArray stored = bookInfoDbHelper.getAllBooks();
        assertEquals(5, stored.size());
        // The redownloaded set drops book5 and adds book6, so it still holds five books.
        assertFalse(stored.contains(bookWithId("book5")));
        BookInfo kept = find(stored, "book1");
        assertEquals("text.txt", kept.fileText);
        assertEquals("cover.png", kept.fileCover);
        assertEquals(500, kept.startOffset);
        assertTrue(kept.isRead());
        // book1 keeps its state and, with version 1 shown, is not new, while book6 from version 2
        // is.
        assertFalse(BookUtils.isBookNew(kept, 1));
        assertTrue(BookUtils.isBookNew(find(stored, "book6"), 1));
        assertEquals(true, m_settings.get("new_books"));

        m_settings.set("db_version_shown_books", 2);
        // Recording version 2 as shown makes checkNewBooks find no new book, and it stores false
        // in new_books.
        assertFalse(BookUtils.checkNewBooks(stored, false));
        assertEquals(false, m_settings.get("new_books"));
    }

    /**
     * A new process of the app knows neither app info nor the file database.
     */
    private static void restartProcess() {
        DataService.g_appInfo = null;
        DataService.g_fileDb = null;
    }

    private void start(TaskType type) {
        Intent intent = new Intent(m_context, DataService.class);
        // The service reads its task from this extra.
        intent.putExtra(DataService.INTENT_DATA_TASK_DATA, new DataTaskData(type));
        m_context.startService(intent);
    }

    private Event await(final TaskType type) throws Exception {
        // Polls until an event of this type has arrived, then returns the first such event. Tests
        // clear m_events before a new run so that an older event isn't returned.
        app.waitFor(() -> event(type) != null);
        return event(type);
    }

    private Event event(TaskType type) {
        for (Event event : m_events) {
            if (event.getTaskType() == type) {
                return event;
            }
        }
        return null;
    }

    private List<TaskType> types() {
        List<TaskType> types = new ArrayList<>();
        for (Event event : m_events) {
            types.add(event.getTaskType());
        }
        return types;
    }

    private static BookInfo bookWithId(String id) {
        BookInfo bookInfo = new BookInfo();
        bookInfo.setId(id);
        return bookInfo;
    }

    private static BookInfo find(BookInfoArray bookInfos, String id) {
        // indexOf finds the entry equal to a BookInfo carrying only the id, so lookups go by id.
        return bookInfos.get(bookInfos.indexOf(bookWithId(id)));
    }

    private JsonObject readJson(String name) throws Exception {
        try (Reader reader = new FileReader(new File(app.dataDir, name))) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    private void writeJson(String name, JsonObject json) throws Exception {
        // Rewrites the whole file with the compact JSON text, since FileWriter truncates it first.
        try (Writer writer = new FileWriter(new File(app.dataDir, name))) {
            writer.write(json.toString());
        }
    }
}
