/*
 * Tests ad display: one Robolectric run of the reader with an offline ad channel, and three plain
 * AdManager tests built on TestChannel. TestChannel answers requestAd at once, loaded or failed.
 * Its showAd adds its id to the shared m_shown list and reports the ad opened, so the tests can
 * read which channel was shown and how often a channel was asked. The reader test depends on its
 * step order: app info and the book list loaded, one book downloaded, then page turns with fake
 * time moved forward between them.
 */
package com.torbetia.alexandrov.library.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.calronix.app.AppTestRule;
import com.calronix.app.services.DataService;
import com.torbetia.alexandrov.ad.AdChannel;
import com.torbetia.alexandrov.ad.AdManager;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.activities.OfflineAdActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.tasks.BooksDownloadTask;
import com.torbetia.alexandrov.library.tasks.data.DataTaskData;
import com.torbetia.alexandrov.library.utils.BookUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    @Rule
    public AppTestRule app = new AppTestRule();

    private Context m_context;
    /**
     * Filled only by TestChannel.showAd. JUnit makes a new test instance for each test, so it
     * starts empty every time.
     */
    private final List<String> m_shown = new ArrayList<>();

    @Before
    public void setUp() {
        m_context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void readerShowsOfflineAdMutedAndRequestsTheNext() throws Exception {
        LibrarySettingsManager settings = LibraryApplication.getInstance().getSettingsManager();
        settings.set("tutorial_read_shown", true);
        Intent intent = new Intent(m_context, DataService.class);
        intent.putExtra(DataService.INTENT_DATA_TASK_DATA, new DataTaskData(DataTaskData.TaskType.DownloadAppInfo));
        m_context.startService(intent);
        LibraryAdManager manager = LibraryAdManager.getInstance(m_context);
        manager.addChannel(new AppodealAdChannel("key", 0, 1, 3));
        final com.calronix.app.ad.OfflineAdChannel offline = new com.calronix.app.ad.OfflineAdChannel(m_context, Integer.MAX_VALUE, 2);
        manager.addChannel(offline);
        // Waits for two things: the offline channel has loaded an ad from the downloaded app info,
        // and all five books are stored.
        app.waitFor(() -> offline.isLoaded() && new BookInfoDbHelper().getAllBooks().size() == 5);

        final BookInfoArray books = new BookInfoArray();
        books.add(new BookInfoDbHelper().getAllBooks().get(0));
        // Only the first book is downloaded, which gives the reader a file to open.
        new BooksDownloadTask(null).execute(books);
        app.waitFor(() -> BookUtils.isBookDownloaded(new BookInfoDbHelper().get(books.get(0))));

        AudioManager audio = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
        // Music volume is set to 7 so that muting during the ad and the restore afterwards can
        // both be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        ActivityController<BookReadActivity> reader = Robolectric.buildActivity(BookReadActivity.class,
                BookReadActivity.getStartIntent(m_context, books.get(0))).setup();
        final BookReadActivity activity = reader.get();
        // Waits until the blocking overlay is gone and there are more than three pages, so the
        // page turns below have pages to go to.
        app.waitFor(() -> activity.findViewById(R.id.fl_blocking).getVisibility() != View.VISIBLE && activity.m_book.getPagesCount() > 3);

        // The first turn starts no ad. Only after seven minutes of fake time does a turn start
        // OfflineAdActivity, carrying the offline ad whose image is ad1.png in the data directory.
        turnPage(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7));
        turnPage(activity);
        Intent adIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineAdActivity.class.getName(), adIntent.getComponent().getClassName());
        assertEquals(new File(app.dataDir, "storage/ads/ad1.png").toURI().toString(), ((Ad) adIntent.getSerializableExtra("ad")).image);

        // The lifecycle is stepped by hand as Android would run it: the reader pauses, the ad
        // starts, and the reader is stopped only if the ad window is opaque, since a translucent
        // activity leaves the one beneath it visible.
        reader.pause();
        ActivityController<OfflineAdActivity> ad = Robolectric.buildActivity(OfflineAdActivity.class, adIntent).setup();
        boolean covered = !isTranslucent(ad.get());
        if (covered) {
            reader.stop();
        }
        assertTrue(manager.isAdOpened());
        // While the ad is open, music volume is muted to 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Closing the ad finishes it. The reader is resumed before the ad is destroyed; after that
        // the manager reports no open ad and the volume is back at 7.
        ad.get().findViewById(R.id.iv_close).performClick();
        assertTrue(ad.get().isFinishing());
        ad.pause();
        if (covered) {
            reader.restart();
        }
        reader.resume();
        ad.stop().destroy();
        assertFalse(manager.isAdOpened());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Two seconds after the ad, a page turn starts nothing. After another seven minutes an ad
        // starts again, so the wait counts again from the ad just closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        turnPage(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7));
        turnPage(activity);
        assertEquals(OfflineAdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstLoadedChannelByPriorityIsShownOneAtATime() {
        AdManager manager = new AdManager();
        // "early" has priority 1 and is shown ahead of "late" with priority 5, even though it was
        // added second, so a lower number comes first.
        manager.addChannel(new TestChannel("late", 5, 1, true));
        manager.addChannel(new TestChannel("early", 1, 1, true));
        assertTrue(manager.showAd());
        assertEquals(Arrays.asList("early"), m_shown);
        assertTrue(manager.isAdOpened());
        // While an ad is open, another showAd returns false and nothing more is shown.
        assertFalse(manager.showAd());
        assertEquals(1, m_shown.size());
    }

    @Test
    public void channelWithoutAdFallsBackToTheNextAndIsAskedAgain() {
        AdManager manager = new AdManager();
        TestChannel network = new TestChannel("network", 0, 1, false);
        manager.addChannel(network);
        manager.addChannel(new TestChannel("offline", Integer.MAX_VALUE, 2, true));
        // The network channel fails to load, so the offline channel is shown. A request count of 2
        // shows the network channel was asked again after its failure.
        assertTrue(manager.showAd());
        assertEquals(Arrays.asList("offline"), m_shown);
        assertEquals(2, network.m_requests);
    }

    @Test
    public void groupMaskChoosesTheChannels() {
        AdManager manager = new AdManager();
        manager.addChannel(new TestChannel("network", 0, 1, true));
        manager.addChannel(new TestChannel("offline", 1, 2, true));
        // The mask is matched as bits against channel groups: mask 4 (binary 100) shares no bit
        // with groups 1 or 2, so nothing shows. Mask 6 (binary 110) includes group 2, so only
        // "offline" can show.
        manager.setAdGroupMask(4);
        assertFalse(manager.showAd());
        manager.setAdGroupMask(6);
        assertTrue(manager.showAd());
        assertEquals(Arrays.asList("offline"), m_shown);
    }

    /**
     * A channel with no network: each requestAd adds to m_requests and reports loaded or failed at
     * once, depending on hasAd.
     */
    private class TestChannel extends AdChannel {
        private final boolean m_hasAd;
        private int m_requests = 0;

        TestChannel(String adId, int priority, int group, boolean hasAd) {
            super(adId, priority, group, 0);
            m_hasAd = hasAd;
        }

        @Override
        protected void requestAd() {
            m_requests++;
            if (m_hasAd) {
                onAdLoaded();
            } else {
                onAdFailedToLoad();
            }
        }

        /**
         * Records the id in the outer test's m_shown and reports the ad opened, which is what
         * makes the manager refuse another show.
         */
        @Override
        protected boolean showAd() {
            m_shown.add(m_adId);
            onAdOpened();
            return true;
        }
    }

    /**
     * Sends only the volume-down press, drains the looper and asserts the pager moved exactly one
     * page. Any ad activity started by the turn is left in the started-intent queue for the caller
     * to check.
     */
    private static void turnPage(Activity reader) {
        ViewPager pager = reader.findViewById(R.id.pager);
        int page = pager.getCurrentItem();
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page + 1, pager.getCurrentItem());
    }

    private static boolean isTranslucent(Activity activity) {
        // windowIsTranslucent is read from the activity's theme, false when unset, and the
        // TypedArray is recycled after the read.
        TypedArray attributes = activity.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = attributes.getBoolean(0, false);
        attributes.recycle();
        return translucent;
    }
}
