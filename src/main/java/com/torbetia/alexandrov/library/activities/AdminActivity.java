/*
 * Runs a startup chain of checks one step at a time: each step method sets m_step to itself, and
 * performNextStep reads m_step to call the method for the following step. A step finishes either
 * at once or through a callback (the data copy task, a download event, a Firebase read, a Play
 * Market check, the wallpaper task), and each of these calls performNextStep again. When a step
 * shows a fragment, the chain stops there unless performNextStep is called once more. The chain
 * ends in close, which is put off until onResume through the wait step when the activity is in the
 * background.
 */
package com.torbetia.alexandrov.library.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.torbetia.alexandrov.library.GlobalProgress;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.events.Event;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.fragments.admin.MoveAppFragment;
import com.torbetia.alexandrov.library.fragments.admin.NewAppFragment;
import com.torbetia.alexandrov.library.fragments.admin.UpdateAppFragment;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.manager.NetworkManager;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.services.DataService;
import com.torbetia.alexandrov.library.tasks.AppDataCopyTask;
import com.torbetia.alexandrov.library.tasks.WallpaperDownloadTask;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.utils.ContactUtils;
import com.torbetia.alexandrov.library.utils.DeviceUtils;
import com.torbetia.alexandrov.library.utils.DialogUtils;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;
import com.torbetia.alexandrov.library.utils.SoftUtils;

import java.io.File;

public abstract class AdminActivity extends WallpaperActivity implements BaseFragment.IFragmentListener, AppDataCopyTask.IAppDataCopyListener, WallpaperDownloadTask.IWallpaperDownloadListener {
    /**
     * Steps in chain order. m_step names the step last started, so performNextStep's switch maps
     * it to the one after it; wait marks a chain that finished while paused.
     */
    protected enum Step {
        start,
        RestoreAppData,
        DownloadAppInfo,
        CheckNewApp,
        CheckRegistration,
        CheckMoveUpdate,
        DownloadWallpaper,
        CheckOpenLastBook,
        wait
    }

    /**
     * Starts at start, so the first performNextStep chooses between restoring data and downloading
     * app info.
     */
    protected Step m_step = Step.start;
    /**
     * Set when showFragment puts a fragment into the rl_fragment container.
     */
    protected boolean m_fragmentShown = false;
    /**
     * True between onResume and onPause; the last step reads it to decide whether close can run
     * now or must wait.
     */
    protected boolean m_foreground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        // The chain starts only after the layout is set, because showFragment needs its
        // rl_fragment container.
        performNextStep();
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_foreground = true;
        // A chain that ended while the activity was paused is closed here when it returns.
        if (m_step == Step.wait) close();
    }

    @Override
    protected void onPause() {
        m_foreground = false;
        super.onPause();
    }

    @Override
    public void onFragmentCreated(BaseFragment fragment) {

    }

    public void joinVkGroup() {
        ContactUtils.contactVk(this, getString(R.string.uri_app_group));
    }

    /**
     * Turns on the global progress indicator, then acts on the step just completed. For example,
     * after downloadAppInfo sets DownloadAppInfo and the download event arrives, this runs
     * checkNewApp if app info was loaded. Otherwise it goes straight to checkOpenLastBook. The
     * wait step has no case and does nothing.
     */
    public void performNextStep() {
        GlobalProgress.activate(this, true);

        switch (m_step) {
        case start:
            LibrarySettingsManager settingsManager = getLibrarySettingsManager();
            // Until the restored flag is set, the data copy is tried first; once it is set,
            // startup goes straight to the download.
            if (!settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_APP_DATA_RESTORED, false)) {
                restoreAppData();
            } else {
                downloadAppInfo();
            }
            break;
        case RestoreAppData:
            downloadAppInfo();
            break;
        case DownloadAppInfo:
            // The checks from checkNewApp to downloadWallpaper all read g_appInfo, so when it is
            // null they are skipped and only the last-book check runs.
            if(DataService.g_appInfo != null)
                checkNewApp();
            else
                checkOpenLastBook();
            break;
        case CheckNewApp:
            checkRegistration();
            break;
        case CheckRegistration:
            checkMoveUpdate();
            break;
        case CheckMoveUpdate:
            downloadWallpaper();
            break;
        case DownloadWallpaper:
            checkOpenLastBook();
            break;
        case CheckOpenLastBook:
            // In the background, only the wait marker is set, and onResume calls close later.
            if (m_foreground) {
                close();
            } else {
                m_step = Step.wait;
            }
            break;
        }
    }

    protected abstract String getRestoreAppPackageName();

    protected abstract String getAppVersionName();

    /**
     * Copies data from the shared directory named by the restore package when that directory
     * exists, and reports progress through the IAppDataCopyListener callbacks. With nothing to
     * copy, the restore is marked done at once so later launches skip it.
     */
    protected void restoreAppData() {
        m_step = Step.RestoreAppData;
        String packageName = getRestoreAppPackageName();
        FileManager fileManager = FileManager.getInstance();
        File srcDir = fileManager.getSharedFile(packageName); // directory of the data to copy

        boolean hasRestoreData = srcDir.exists();

        if (hasRestoreData) {
            AppDataCopyTask appDataCopyTask = new AppDataCopyTask(packageName, false, this);
            appDataCopyTask.execute();
        } else {
            getLibrarySettingsManager().set(LibrarySettingsManager.SETTINGS_NAME_APP_DATA_RESTORED, true);
            performNextStep();
        }
    }

    @Override
    public void onAppDataCopyBegin(int cnt) {
        GlobalProgress.activate(this, false);
        ProgressDialog progress = createProgress(getString(R.string.dialog_app_data_load_title), true, false);
        progress.setMax(cnt);
        progress.setProgress(0);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.show();
    }

    @Override
    public void onAppDataCopied(int cnt) {
        // Has no effect once the dialog was cancelled or destroyed, since progress checks for a
        // dialog first.
        progress(cnt);
    }

    @Override
    public void onAppDataCopyEnd(String errorMessage) {
        // The progress dialog is removed before any error message or later step is shown.
        destroyProgress();
        // On an error, the chain goes on only after the user dismisses the message. The restored
        // flag stays unset, so the copy is tried again on the next launch.
        if (errorMessage != null && !errorMessage.isEmpty()) {
            DialogUtils.showErrorMessage(this, errorMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    performNextStep();
                }
            });
        } else {
            LibrarySettingsManager settingsManager = getLibrarySettingsManager();
            // The settings are refreshed before the restored flag is written, so the flag is set
            // on the settings as they stand after the copy.
            settingsManager.refresh(this);
            settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_APP_DATA_RESTORED, true);
            performNextStep();
        }
    }

    protected abstract void startDownloadService();

    /**
     * With a network, the subclass's download service is started and the chain resumes when a
     * DownloadAppInfo event reaches onEvent. Without one, the activity closes, after a warning
     * unless the promoted setting is true.
     */
    protected void downloadAppInfo() {
        m_step = Step.DownloadAppInfo;

        NetworkManager networkManager = NetworkManager.getInstance();
        if (networkManager.isNetworkConnected(this)) {
            startDownloadService();
        } else {
            // Nothing will resume the chain here, so the spinner is turned off before the dialog
            // or close.
            GlobalProgress.activate(this, false);
            LibrarySettingsManager settingsManager = getLibrarySettingsManager();
            if (!settingsManager.get("promoted", false)) {
                String errorMessage = getString(R.string.warning_internet_connection);
                DialogUtils.showErrorMessage(this, errorMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        close();
                    }
                });
            } else {
                close();
            }
        }
    }

    @Override
    protected void onEvent(Event event) {
        super.onEvent(event);
        // Only DownloadAppInfo events move the chain on; other task types are handled by the base
        // class alone.
        switch (event.getTaskType()) {
        case DownloadAppInfo:
            performNextStep();
            break;
        }
    }

    protected abstract void close();

    /**
     * The new-app fragment is shown only when m_numberNew rises above the stored notified number,
     * and the stored number is raised to m_numberNew before the install check. Example: stored -1
     * and m_numberNew 2 gives -1+1 = 0, and 0 < 2, so 2 is stored and the fragment shows if
     * m_packageNameNew is not installed. With 2 stored, nothing shows until m_numberNew reaches 3.
     */
    protected void checkNewApp() {
        m_step = Step.CheckNewApp;

        if (DataService.g_appInfo.m_numberNew > 0) {
            LibrarySettingsManager settings = getLibrarySettingsManager();
            Integer notifiedNumber = (Integer) settings.get(LibrarySettingsManager.SETTINGS_NAME_NOTIFIED_NMB_APP_NEW);
            if (notifiedNumber < 0) {
                // only first time
                notifiedNumber++;
                settings.set(LibrarySettingsManager.SETTINGS_NAME_NOTIFIED_NMB_APP_NEW, notifiedNumber);
            }
            if (notifiedNumber >= 0 && notifiedNumber < DataService.g_appInfo.m_numberNew) {
                settings.set(LibrarySettingsManager.SETTINGS_NAME_NOTIFIED_NMB_APP_NEW, DataService.g_appInfo.m_numberNew);
                if (!SoftUtils.isPackageInstalled(this, DataService.g_appInfo.m_packageNameNew)) {
                    showFragment(NewAppFragment.getInstance());
                    // Returning leaves the chain stopped on the fragment.
                    return;
                }
            }
        }
        performNextStep();
    }

    /**
     * For a registered device, when the server's m_dbVersionDevices is above the stored version,
     * the whole devices node is read once and searched for a child keyed by this device's id. If
     * there is none, registered and promoted are both cleared. The stored version is updated after
     * a successful read, so the check runs once per version increase. A cancelled read stores
     * nothing, so the check is repeated next launch.
     */
    protected void checkRegistration() {
        m_step = Step.CheckRegistration;
        final LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        boolean registered = settingsManager.get("registered", false);
        if (registered) {
            int devicesDbVersion = (Integer) settingsManager.get("db_version_devices");
            if (devicesDbVersion < DataService.g_appInfo.m_dbVersionDevices) {
                DatabaseReference devices = FirebaseDatabase.getInstance().getReference("devices");
                devices.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String deviceId = DeviceUtils.getDeviceId(AdminActivity.this);
                        boolean exist = false;
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            String key = data.getKey();
                            if (key.equals(deviceId)) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            settingsManager.set("promoted", false);
                            settingsManager.set("registered", false);
                        }
                        settingsManager.set("db_version_devices", DataService.g_appInfo.m_dbVersionDevices);
                        performNextStep();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        performNextStep();
                    }
                });
                // The chain continues only from the listener callbacks.
                return;
            }
        }
        performNextStep();
    }

    /**
     * If app info names a different, non-empty package, the Play Market is checked for it and the
     * move fragment is shown when it is found. Otherwise, an installed version lower than
     * m_appVersion shows the update fragment on each such launch. The notified version is written
     * here but not read.
     */
    protected void checkMoveUpdate() {
        m_step = Step.CheckMoveUpdate;
        LibraryApplication application = LibraryApplication.getInstance();
        String packageName = application.getAppPackageName();
        if (!DataService.g_appInfo.m_packageName.isEmpty() && !packageName.equals(DataService.g_appInfo.m_packageName)) {
            PlayMarketUtils.checkPlayMarket(this, DataService.g_appInfo.m_packageName, new PlayMarketUtils.ICheckPlayMarketListener() {
                @Override
                public void onPlayMarketChecked(boolean exist) {
                    if (exist) {
                        showFragment(MoveAppFragment.getInstance());
                    } else performNextStep();
                }
            });
        } else {
            if (SoftUtils.compareAppVersion(getAppVersionName(), DataService.g_appInfo.m_appVersion) < 0) {
                getLibrarySettingsManager().set(LibrarySettingsManager.SETTINGS_NAME_NOTIFIED_VER_APP_UPDATE, DataService.g_appInfo.m_appVersion);
                showFragment(UpdateAppFragment.getInstance());
            } else {
                performNextStep();
            }
        }
    }

    /**
     * Puts the fragment into rl_fragment in place of the global spinner and does not continue the
     * chain itself. It returns without effect while the activity is finishing, and an
     * IllegalStateException from the transaction is caught and not reported.
     */
    private void showFragment(Fragment fragment) {
        // The fragment is shown even when it comes after the state was saved, as the chain goes on
        // only from it.
        if (isFinishing()) return;
        GlobalProgress.activate(this, false);
        m_fragmentShown = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            fragmentManager.beginTransaction()
                    .replace(R.id.rl_fragment, fragment)
                    .commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // ignore
        }
    }

    /**
     * The download is skipped when the stored wallpaper URL equals the one in app info. Otherwise
     * a WallpaperDownloadTask fetches it, and onWallpaperReady resumes the chain.
     */
    protected void downloadWallpaper() {
        m_step = Step.DownloadWallpaper;
        String url = (String) getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_WALLPAPER_URL);
        if (url != null && url.equals(DataService.g_appInfo.m_urlWallpaper)) {
            performNextStep();
        } else {
            WallpaperDownloadTask task = new WallpaperDownloadTask(this);
            task.execute(DataService.g_appInfo.m_urlWallpaper);
        }
    }

    @Override
    public void onWallpaperReady(String wallpaperUrl) {
        performNextStep();
    }

    /**
     * When opening the last book is enabled and its stored id resolves to a downloaded book, close
     * is called directly, without the foreground check that performNextStep applies. Otherwise
     * performNextStep ends the chain.
     */
    protected void checkOpenLastBook() {
        m_step = Step.CheckOpenLastBook;
        LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        if ((Boolean) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_OPEN_LAST_BOOK)) {
            String bookId = (String) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_LAST_OPENED_BOOK);
            if (bookId != null && !bookId.isEmpty()) {
                // A BookInfo holding only the id is passed to the database helper as the lookup
                // key, and its result is checked for null.
                BookInfo bookInfo = new BookInfo();
                bookInfo.setId(bookId);
                BookInfoDbHelper dbHelper = new BookInfoDbHelper();
                bookInfo = dbHelper.get(bookInfo);
                if (bookInfo != null && BookUtils.isBookDownloaded(bookInfo)) {
                    close();
                    return;
                }
            }
        }
        performNextStep();
    }
}
