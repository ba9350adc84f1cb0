/*
 * Runs AppAdminActivity under AppTestRule with its data arranged before start. appInfo edits the
 * app_info object of the copied database.json, and write puts files into the shared folder of the
 * restore package. Each test then waits for the activity to finish, reads the command it passed to
 * MainActivity through mainCommand, and checks preferences, files and the order of ad channels.
 * Every controller started is kept in m_controllers, so tearDown can take each one through pause,
 * stop and destroy.
 */
package com.calronix.app.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.calronix.app.AppTestRule;
import com.calronix.app.R;
import com.calronix.app.ad.OfflineAdChannel;
import com.calronix.app.content.SettingsManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torbetia.alexandrov.ad.AdManager;
import com.torbetia.alexandrov.library.ad.AppodealAdChannel;
import com.torbetia.alexandrov.library.ad.GoogleAdChannel;
import com.torbetia.alexandrov.library.ad.LibraryAdManager;
import com.torbetia.alexandrov.library.fragments.admin.MoveAppFragment;
import com.torbetia.alexandrov.library.fragments.admin.NewAppFragment;
import com.torbetia.alexandrov.library.fragments.admin.UpdateAppFragment;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.services.DataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppAdminActivityTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    private Application m_context;
    private File m_shared;
    private final List<ActivityController<AppAdminActivity>> m_controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        m_context = RuntimeEnvironment.getApplication();
        // Folder of the package named by R.string.restore_package_name; files written here act as
        // data saved there before this start.
        m_shared = FileManager.getInstance().getSharedFile(m_context.getString(R.string.restore_package_name));
    }

    @Test
    public void startReachesLibrary() throws Exception {
        AppAdminActivity activity = start();
        app.waitFor(activity::isFinishing);
        assertEquals(MainActivity.COMMAND_LIBRARY, mainCommand(activity));
        // With the copied data left as it is, no offer fragment remains, and the ad setting comes
        // out as appodeal.
        assertNull(offer(activity));
        assertEquals(3, prefs().getInt(SettingsManager.SETTINGS_NAME_SETTINGS_VERSION, 0));
        assertTrue(prefs().getBoolean("app_data_restored", false));
        assertTrue(m_context.getDatabasePath("calronix_books.db").exists());
        assertEquals("appodeal", DataService.g_appInfo.m_ad);
        assertEquals(Arrays.asList(AppodealAdChannel.class, OfflineAdChannel.class), channels());
    }

    @Test
    public void newAppIsOfferedOnceBeforeTheUpdate() throws Exception {
        // -1 means no new-app number has been noted yet, so number 1 counts as unseen.
        prefs().edit().putInt("notified_nmb_app_new", -1).commit();
        appInfo("m_numberNew", 1);
        appInfo("m_packageNameNew", "com.example.other");
        appInfo("m_urlNew", new File(app.dataDir, "storage/ads/ad1.png").toURI().toString());
        appInfo("m_appVersion", "1.3.10");
        AppAdminActivity activity = start();
        // The new-app offer must come before the update offer; closeOffer fails if the other type
        // shows first.
        closeOffer(activity, NewAppFragment.class);
        closeOffer(activity, UpdateAppFragment.class);
        app.waitFor(activity::isFinishing);
        assertEquals(MainActivity.COMMAND_LIBRARY, mainCommand(activity));
        assertEquals(1, prefs().getInt("notified_nmb_app_new", 0));
        assertEquals("1.3.10", prefs().getString("notified_ver_app_update", null));

        // Both offers were noted above, so the second start is expected to show the update offer
        // alone.
        activity = start();
        closeOffer(activity, UpdateAppFragment.class);
        app.waitFor(activity::isFinishing);
        assertEquals(MainActivity.COMMAND_LIBRARY, mainCommand(activity));
    }

    @Test
    public void offerReachedInTheBackgroundShowsOnReturn() throws Exception {
        prefs().edit().putInt("notified_nmb_app_new", -1).commit();
        appInfo("m_numberNew", 1);
        appInfo("m_packageNameNew", "com.example.other");
        appInfo("m_urlNew", new File(app.dataDir, "storage/ads/ad1.png").toURI().toString());
        AppAdminActivity activity = start();
        // The activity is stopped before the offer arrives. The offer fragment must still be in
        // place when it comes back, with a view whose close button works.
        m_controllers.get(0).pause().stop();
        app.waitFor(() -> offer(activity) instanceof NewAppFragment);
        m_controllers.get(0).restart().resume();
        closeOffer(activity, NewAppFragment.class);
        app.waitFor(activity::isFinishing);
        assertEquals(MainActivity.COMMAND_LIBRARY, mainCommand(activity));
    }

    @Test
    public void wallpaperIsDownloadedOnceForItsUrl() throws Exception {
        String url = new File(app.dataDir, "storage/ads/ad1.png").toURI().toString();
        appInfo("m_urlWallpaper", url);
        AppAdminActivity activity = start();
        app.waitFor(activity::isFinishing);
        assertEquals(url, prefs().getString("wallpaper_url", null));
        String file = prefs().getString("wallpaper_file", null);
        assertTrue(FileManager.getInstance().getFile(file).exists());

        activity = start();
        app.waitFor(activity::isFinishing);
        // The second start records the same file name, since the stored URL already matched.
        assertEquals(file, prefs().getString("wallpaper_file", null));
    }

    @Test
    public void firstStartRestoresSavedDataWithProgress() throws Exception {
        write("files/notes.txt", "notes");
        write("databases/old.db", "db");
        // settings.json maps a setting key to a pair of type and value. Turning on the
        // start-bookshelf setting makes the main screen open with COMMAND_BOOKSHELF.
        write("settings.json", "{\"" + m_context.getString(R.string.settings_key_start_bookshelf) + "\":[\"Boolean\",\"true\"]}");
        appInfo("m_ad", "admob");
        AppAdminActivity activity = start();
        app.waitFor(activity::isFinishing);
        assertEquals(MainActivity.COMMAND_BOOKSHELF, mainCommand(activity));
        assertEquals("notes", new String(Files.readAllBytes(new File(m_context.getFilesDir(), "notes.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(m_context.getDatabasePath("old.db").exists());
        assertTrue(prefs().getBoolean("app_data_restored", false));
        ProgressDialog progress = progress();
        // Three files were written above, and the progress reached its maximum of 3.
        assertEquals(3, progress.getMax());
        assertEquals(3, progress.getProgress());
        assertEquals(Arrays.asList(GoogleAdChannel.class, OfflineAdChannel.class), channels());
    }

    @Test
    public void moveSavesDataForTheNewPackageAndOpensItsStorePage() throws Exception {
        AppAdminActivity activity = start();
        app.waitFor(activity::isFinishing);
        // Consumes the MainActivity intent of the normal start, so the next started activity is
        // the store page.
        shadowOf(activity).getNextStartedActivity();
        DataService.g_appInfo.m_packageName = "com.example.moved";
        // commitNow attaches the fragment synchronously, so its button can be found on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.rl_fragment, new MoveAppFragment()).commitNow();
        activity.findViewById(R.id.btn_download).performClick();
        app.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.example.moved", shadowOf(activity).getNextStartedActivity().getDataString());
        // Data is saved under this app's own package name, the same way the tests above restore
        // from restore_package_name.
        File saved = FileManager.getInstance().getSharedFile(m_context.getPackageName());
        assertTrue(new File(saved, "databases/calronix_books.db").exists());
        assertTrue(new String(Files.readAllBytes(new File(saved, "settings.json").toPath()), StandardCharsets.UTF_8).contains("app_data_restored"));
    }

    @Test
    public void failedRestoreShowsErrorAndGoesOn() throws Exception {
        write("settings.json", "{broken");
        AppAdminActivity activity = start();
        // ProgressDialog extends AlertDialog, so the latest alert may be the restore progress.
        // Waiting for a non-progress dialog waits for the error itself.
        app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(error).getMessage().toString().contains("JsonSyntaxException"));
        assertFalse(progress().isShowing());
        assertFalse(activity.isFinishing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor(activity::isFinishing);
        assertEquals(MainActivity.COMMAND_LIBRARY, mainCommand(activity));
        // The restored flag stays false after a failed restore.
        assertFalse(prefs().getBoolean("app_data_restored", false));
    }

    @Test
    public void noNetworkWarnsAndGoesOn() throws Exception {
        // A null active network is what the app sees as being offline.
        shadowOf(m_context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AppAdminActivity activity = start();
        app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m_context.getString(R.string.warning_internet_connection), shadowOf(warning).getMessage().toString());
        assertFalse(activity.isFinishing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor(activity::isFinishing);
        assertEquals(MainActivity.COMMAND_LIBRARY, mainCommand(activity));
        // Without a network no app info is loaded, and the channels come out in the same order as
        // with the appodeal setting.
        assertNull(DataService.g_appInfo);
        assertEquals(Arrays.asList(AppodealAdChannel.class, OfflineAdChannel.class), channels());
    }

    @After
    public void tearDown() {
        for (ActivityController<AppAdminActivity> controller : m_controllers) {
            controller.pause().stop().destroy();
        }
    }

    private AppAdminActivity start() {
        // setup takes the activity through create, start, resume and visible.
        m_controllers.add(Robolectric.buildActivity(AppAdminActivity.class).setup());
        return m_controllers.get(m_controllers.size() - 1).get();
    }

    private void closeOffer(AppAdminActivity activity, Class<? extends Fragment> type) throws Exception {
        // The wait also stops when the activity finishes, so a missing offer fails the assertion
        // below rather than the 20-second timeout. The view must exist before its close button can
        // be clicked.
        app.waitFor(() -> activity.isFinishing() || type.isInstance(offer(activity)) && offer(activity).getView() != null);
        assertTrue(type.isInstance(offer(activity)));
        offer(activity).getView().findViewById(R.id.iv_close).performClick();
    }

    private static Fragment offer(AppAdminActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.rl_fragment);
    }

    private static int mainCommand(AppAdminActivity activity) {
        // Consumes the next started activity, checks that it targets MainActivity and returns its
        // "command" extra, or 0 when there is none.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next.getIntExtra("command", 0);
    }

    private static ProgressDialog progress() {
        // getShownDialogs still lists dialogs after they are dismissed, which lets failedRestore
        // check a progress dialog that is no longer showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return (ProgressDialog) dialog;
            }
        }
        throw new AssertionError("no progress shown");
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(m_context);
    }

    private void appInfo(String key, Object value) throws Exception {
        // Must run before start(), since it rewrites the file on disk.
        File file = new File(app.dataDir, "database.json");
        JsonObject root = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        root.getAsJsonObject("app_info").add(key, new com.google.gson.Gson().toJsonTree(value));
        Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void write(String name, String text) throws Exception {
        File file = new File(m_shared, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<Class<?>> channels() throws Exception {
        // m_channels is declared on AdManager, so the field is looked up there and read from the
        // LibraryAdManager instance. Classes come back in list order.
        Field field = AdManager.class.getDeclaredField("m_channels");
        field.setAccessible(true);
        List<Class<?>> classes = new ArrayList<>();
        for (Object channel : (List<?>) field.get(LibraryAdManager.getInstance(null))) {
            classes.add(channel.getClass());
        }
        return classes;
    }
}
