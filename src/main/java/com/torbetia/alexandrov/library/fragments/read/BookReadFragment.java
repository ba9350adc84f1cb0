/*
 * Shows a downloaded book as a pager of pages, with toolbars that start hidden, a contents drawer
 * and a page seek bar. The book is laid out again when the measured page size differs from the
 * stored layout. The measuring view reports the page size through onPageMeasure, which either
 * starts reading at once or runs a BookLoadTask whose callbacks add pages, refresh the adapters
 * and start reading once the saved position is laid out. Page changes from the pager, the seek
 * bar, the contents list, the tap zones and the volume keys all go through setPageNumber, which
 * keeps pager, seek bar, label and the book's start page in step. A blocking overlay stays visible
 * until reading starts, and reading minutes are summed across sessions in settings to offer a
 * one-time rating prompt.
 */
package com.torbetia.alexandrov.library.fragments.read;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.SidePanelTitlebarWallpaperActivity;
import com.torbetia.alexandrov.library.ad.LibraryAdManager;
import com.torbetia.alexandrov.library.adapters.ContentsAdapter;
import com.torbetia.alexandrov.library.adapters.PagesAdapter;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.db.BookmarkDbHelper;
import com.torbetia.alexandrov.library.driver.BrightnessDriver;
import com.torbetia.alexandrov.library.manager.StyleManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.BookmarkArray;
import com.torbetia.alexandrov.library.model.ContentMark;
import com.torbetia.alexandrov.library.model.Page;
import com.torbetia.alexandrov.library.model.PageArray;
import com.torbetia.alexandrov.library.model.ViewParams;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.tasks.BookLoadTask;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.utils.ContactUtils;
import com.torbetia.alexandrov.library.utils.PlayMarketUtils;
import com.torbetia.alexandrov.library.widgets.BookPager;
import com.torbetia.alexandrov.library.widgets.MeasurePageView;

import java.util.Calendar;

public class BookReadFragment extends ReadFragment implements ContentsAdapter.IContentsListener, MeasurePageView.IPageListener
{
    private LinearLayout
            llBottomToolbar,
            llTopToolbar;
    private ImageView
            ivClose,
            ivLighting,
            ivBookmark,
            ivContents,
            ivSettings;
    private TextView
            tvTitle,
            tvPages,
            tvLoading;
    private View
            vTopToolbarBorder,
            vBottomToolbarBorder;
    private RelativeLayout
            rlToolbar;
    private ListView
            lvContents;
    private SeekBar
            sbPagination;
    private FrameLayout
            flBlocking;
    private MeasurePageView
            vMeasurePage;
    private BookPager
            bpPager;
    private DrawerLayout
            dl;

    private PagesAdapter
            m_pagesAdapter;
    private ContentsAdapter
            m_contentsAdapter;
    /**
     * m_paginationTracking is true only while the user drags the seek bar. m_rated mirrors the
     * persisted rated flag and stops time counting once set. m_refreshing guards setPageNumber and
     * refresh against re-entering through the pager and seek bar listeners they trigger.
     */
    private boolean
            m_paginationTracking = false,
            m_rated,
            m_refreshing;
    /**
     * Kept so cancelLoading can stop a running load; set to null when loading ends or is
     * cancelled.
     */
    private BookLoadTask
            m_bookLoadTask = null;
    private boolean
            m_swipeBrightness;
    private BrightnessDriver
            m_brightnessDriver;
    private boolean
            m_volumeButtonsScrolling = false;
    /**
     * Reading time in whole minutes summed over sessions; loaded from settings only while the
     * rating prompt has not yet been shown.
     */
    private int
            m_readTime;
    /**
     * Start of the current session in milliseconds, set on each resume; it stays 0 until the first
     * onResume, and checkRating skips counting while it is 0.
     */
    private long
            m_startTime = 0;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Orientation stays locked from attach until startReading unlocks it after the first pages
        // are shown.
        m_activity.lockOrientation(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        // Once the rating prompt has been shown, the stored reading delay is not loaded and
        // m_readTime stays 0.
        m_rated = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_RATED, false);
        if(!m_rated)
            m_readTime = settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_RATING_DELAY, 0);

        m_activity.m_toolbarVisible = false;

        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_read_book, container, false);

        vMeasurePage = (MeasurePageView)rootView.findViewById(R.id.v_page_measure);
        // The measuring view calls onPageMeasure with the available page size, and that callback
        // chooses between showing the stored layout and laying the book out again.
        vMeasurePage.setPageListener(this);

        flBlocking = (FrameLayout)rootView.findViewById(R.id.fl_blocking);
        tvLoading = (TextView) rootView.findViewById(R.id.tv_loading);

        m_swipeBrightness = (Boolean) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_SWIPE_BRIGHTNESS);
        m_brightnessDriver = new BrightnessDriver(getContext(), m_activity.getBrightnessManager());

        // initToolbars must run before updateLightingTheme, which colours the toolbar views it
        // finds; initDrawer and initPager create the adapters that refresh and setPageNumber use
        // later.
        initToolbars(rootView);
        initDrawer(rootView);
        initPager(rootView);
        updateLightingTheme();

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Cancels the load task and the measuring view's pending work before the views they update
        // are released.
        cancelLoading();
        vMeasurePage.cancel();
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        m_activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                // The fullscreen flag is clear when the system bars have come back, for example
                // after a swipe from the screen edge; half a second later they are hidden again
                // unless the toolbar is showing.
                if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            synchronizeSystemUiWithToolbar();
                        }
                    }, 500);
                }
            }
        });
        // Applies the same rule right away, so bars left visible before the pause are hidden on
        // return while the toolbar is hidden.
        synchronizeSystemUiWithToolbar();

        // Starts timing this session; onPause and checkRating turn the difference from now into
        // minutes.
        if(!m_rated)
            m_startTime = Calendar.getInstance().getTimeInMillis();

        // Font name, size and alignment are reapplied on every resume, including after a visit to
        // the settings screen.
        vMeasurePage.applySettings(getContext(), getFontName(), getFontSize(), getTextAlignment());

        m_volumeButtonsScrolling = (Boolean)getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_USE_VOLUME_BUTTONS);

        // The pages adapter is refreshed only when the book file is present.
        if(BookUtils.isBookDownloaded(getBook()))
            m_pagesAdapter.refresh(getBook(), true);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(!m_rated)
        {
            // Integer division drops partial minutes: a 90-second session adds 1 minute and a
            // 50-second session adds nothing.
            m_readTime += (Calendar.getInstance().getTimeInMillis() - m_startTime) / (1000*60);
            getLibrarySettingsManager().set(LibrarySettingsManager.SETTINGS_NAME_RATING_DELAY, m_readTime);
        }

        m_activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        BookInfoDbHelper bookInfoDBHelper = new BookInfoDbHelper();
        // Book info is written on every pause, which is how the read mark set in onBackPressed
        // reaches the database after the activity finishes.
        bookInfoDBHelper.set(getBookInfo());
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////// Working with touches /////////////////////////////////////////

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // While the blocking overlay is shown, every touch gets true. Otherwise the result is
        // false, after the brightness driver has seen the event if it applies.
        if(isReading() == false)
            return true;

        // Swipes change brightness only when the setting is on and the toolbar is hidden.
        if(m_swipeBrightness && !isToolbarVisible())
            m_brightnessDriver.onTouchEvent(ev);

        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// Working with hardware keys //////////////////////////////////////

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // With the volume-button setting on, volume up turns back a page and volume down turns
        // forward. Both the press and the release return true, but only the press turns a page.
        // With the setting off, or for any other key, false is returned.
        switch(event.getKeyCode())
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if(m_volumeButtonsScrolling)
                {
                    switch(event.getAction())
                    {
                        case KeyEvent.ACTION_DOWN:
                            onLeftButtonClick(null);
                            return true;
                        case KeyEvent.ACTION_UP:
                            return true;
                    }
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(m_volumeButtonsScrolling)
                {
                    switch(event.getAction())
                    {
                        case KeyEvent.ACTION_DOWN:
                            onRightButtonClick(null);
                            return true;
                        case KeyEvent.ACTION_UP:
                            return true;
                    }
                }
                break;
        }

        return false;
    }

    @Override
    public boolean onBackPressed()
    {
        // Leaving always asks for confirmation first; the close button in the top toolbar uses
        // this same path.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true)
                .setMessage(R.string.read_end_confirm)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Pager positions are one more than the book's page index, so a position
                        // equal to the page count means the last page is open and the book is
                        // marked read.
                        if(getCurrentPageNumber() == getBook().getPagesCount())
                        {
                            getBookInfo().setRead();
                        }

                        // The load is cancelled before the activity is finished, so no callback
                        // updates a closing screen.
                        cancelLoading();
                        exitReading();
                    }
                })
                .setNegativeButton(R.string.add_bookmark_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return true;
    }

    ///////////////////////////// Show and hide reading page ///////////////////////////////
    private void cancelLoading()
    {
        if(m_bookLoadTask != null)
        {
            // cancel(false) asks the task to stop without interrupting work already running;
            // clearing the field makes a second call do nothing.
            m_bookLoadTask.cancel(false);
            m_bookLoadTask = null;
        }
    }

    private boolean isReading()
    {
        // Reading means the blocking overlay is no longer visible; startReading is the only place
        // here that hides it.
        return flBlocking.getVisibility() == View.VISIBLE ? false : true;
    }

    private void startReading()
    {
        // Called from load callbacks and from onPageMeasure; the isAdded check skips the work once
        // the fragment has left its activity.
        if(isAdded())
        {
            refresh(true);
            Book book = getBook();
            // The position is the page index holding the start offset plus one, the same shift
            // setPageNumber undoes when it stores the start page.
            setPageNumber(book.getPageNumber(book.getStartOffset())+1);
            // Hiding the overlay makes isReading true, which enables touches, the tap-zone buttons
            // and the volume keys.
            flBlocking.setVisibility(View.GONE);
            m_activity.lockOrientation(false);
        }
    }

    private void exitReading()
    {
        // The command extra tells the calling activity whether to return to the bookshelf or the
        // library, as chosen in settings.
        Boolean startBookshelf = (Boolean)getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_START_BOOKSHELF);
        Intent intent = new Intent();
        intent.putExtra("command", startBookshelf
                ? SidePanelTitlebarWallpaperActivity.COMMAND_BOOKSHELF
                : SidePanelTitlebarWallpaperActivity.COMMAND_LIBRARY);
        m_activity.setResult(Activity.RESULT_OK, intent);
        m_activity.finish();
    }

    /////////////////////////// Switch and update lighting theme ///////////////////////////
    private void switchLightingTheme()
    {
        LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        // Only Day and Night are handled: the stored value is flipped and saved, and
        // updateLightingTheme then applies it.
        LightingTheme theme = LightingTheme.fromInt((Integer)settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_LIGHTING_THEME));
        switch (theme)
        {
            case Day:
                theme = LightingTheme.Night;
                break;
            case Night:
                theme = LightingTheme.Day;
                break;
        }

        settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_LIGHTING_THEME, theme.toInt());
    }

    private void updateLightingTheme()
    {
        LibrarySettingsManager settingsManager = getLibrarySettingsManager();
        LightingTheme theme = LightingTheme.fromInt((Integer)settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_LIGHTING_THEME));

        switch(theme)
        {
            case Day:
                ivLighting.setImageResource(R.drawable.ic_brightness_3_black_24px);
                break;
            case Night:
                ivLighting.setImageResource(R.drawable.ic_wb_sunny_white_24px);
                break;
        }

        // Day and night each keep their own theme index in settings. The same index picks the
        // background from readToolbarBack and the foreground from readToolbarFore, so both arrays
        // need an entry for every index the settings can hold.
        int themeIndex = (theme == LightingTheme.Day) ?
                (Integer)settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_THEME_DAY) :
                (Integer)settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_THEME_NIGHT);
        int[] readToolbarBack = getResources().getIntArray(R.array.readToolbarBack);
        int color = readToolbarBack[themeIndex];
        llTopToolbar.setBackgroundColor(color);
        llBottomToolbar.setBackgroundColor(color);

        color = getResources().getIntArray(R.array.readToolbarFore)[themeIndex];
        vTopToolbarBorder.setBackgroundColor(color);
        vBottomToolbarBorder.setBackgroundColor(color);
        tvTitle.setTextColor(color);
        tvPages.setTextColor(color);
        // SRC_IN paints every visible pixel of each icon in the foreground colour, so icons match
        // the title and borders.
        ivClose.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ivLighting.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ivBookmark.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ivContents.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ivSettings.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /////////////////////////// Setup and start reading from selected page ///////////////////////////
    private int getCurrentPageNumber()
    {
        // Returns the pager position, which is the one-based page number used by every
        // page-turning path here.
        return bpPager.getCurrentItem();
    }

    /**
     * m_refreshing blocks re-entry. setCurrentItem fires onPageSelected and setProgress fires
     * onProgressChanged, and both call back here and return at once. During a seek-bar drag the
     * bar already shows the value, so progress is not set and no periodical ad is requested; every
     * other page change moves the bar and asks the ad manager. The book stores the position minus
     * one, so position 5 saves start page 4. Rating is checked after each change.
     */
    private void setPageNumber(int pageNumber)
    {
        if(!m_refreshing)
        {
            m_refreshing = true;

            bpPager.setCurrentItem(pageNumber);
            if(!m_paginationTracking)
            {
                sbPagination.setProgress(pageNumber);

                LibraryAdManager.getInstance(m_activity).showPeriodical();
            }
            updatePaginatorPages();

            getBook().setStartPageNumber(pageNumber-1);
            m_refreshing = false;

            checkRating();
        }
    }

    private void refresh(boolean refreshPages)
    {
        // Skipped while setPageNumber or another refresh is running, or once the fragment is
        // detached.
        if(!m_refreshing && isAdded())
        {
            m_refreshing = true;
            Book book = getBook();
            m_contentsAdapter.refresh(book);
            m_pagesAdapter.refresh(book, refreshPages);
            // The maximum equals the page count, so seek bar positions 0 to pagesCount line up
            // with the pager positions used by setPageNumber.
            sbPagination.setMax(book.getPagesCount());
            updatePaginatorPages();
            m_refreshing = false;
        }
    }

    private void initToolbars(ViewGroup rootView)
    {
        rlToolbar = (RelativeLayout) rootView.findViewById(R.id.rl_toolbar);

        llTopToolbar = (LinearLayout) rlToolbar.findViewById(R.id.ll_top_toolbar);
        llBottomToolbar = (LinearLayout) rlToolbar.findViewById(R.id.ll_bottom_toolbar);
        vTopToolbarBorder = llTopToolbar.findViewById(R.id.v_border);
        vBottomToolbarBorder = llBottomToolbar.findViewById(R.id.v_border);

        tvTitle = (TextView) llTopToolbar.findViewById(R.id.tv_title);
        // The title comes from the book info, not from the loaded book.
        tvTitle.setText(getBookInfo().title);

        ivClose = (ImageView) llTopToolbar.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The close button asks for the same confirmation as the back key.
                onBackPressed();
            }
        });

        ivLighting = (ImageView) llTopToolbar.findViewById(R.id.iv_lighting);
        ivLighting.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The setting is flipped first, so the update reads the new theme.
                switchLightingTheme();
                updateLightingTheme();
            }
        });

        ivBookmark = (ImageView) llTopToolbar.findViewById(R.id.iv_bookmark);
        ivBookmark.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showBookmarkDialog();
            }
        });

        ivContents = (ImageView) llBottomToolbar.findViewById(R.id.iv_contents);
        ivContents.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(dl.isDrawerOpen(Gravity.LEFT))
                    dl.closeDrawer(Gravity.LEFT);
                else
                    dl.openDrawer(Gravity.LEFT);
            }
        });

        ivSettings = (ImageView) llBottomToolbar.findViewById(R.id.iv_settings);
        ivSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                m_activity.showSettings();
            }
        });

        tvPages = (TextView) llBottomToolbar.findViewById(R.id.tv_pages);
        sbPagination = (SeekBar) llBottomToolbar.findViewById(R.id.sb_pagination);
        // Every progress change, made by the user or not, goes through setPageNumber; changes that
        // setPageNumber makes itself are dropped by its m_refreshing guard.
        sbPagination.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                setPageNumber(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // While tracking, setPageNumber neither moves the bar nor shows ads.
                m_paginationTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                m_paginationTracking = false;
            }
        });
    }

    private void initDrawer(ViewGroup rootView)
    {
        lvContents = (ListView) rootView.findViewById(R.id.lv_contents);

        dl = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
        // The drawer ends up locked closed, so edge swipes do not open the contents while reading;
        // onMiddleButtonClick unlocks it while the toolbar is shown, and the contents button opens
        // it directly.
        dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        m_contentsAdapter = new ContentsAdapter(getContext(), getBook());
        m_contentsAdapter.setContentsListener(this);
        lvContents.setAdapter(m_contentsAdapter);
    }

    private void initPager(ViewGroup rootView)
    {
        bpPager = (BookPager) rootView.findViewById(R.id.pager);
        // Pages are fragments held by this fragment's child fragment manager.
        m_pagesAdapter = new PagesAdapter(getChildFragmentManager(), getBook());
        bpPager.setAdapter(m_pagesAdapter);
        bpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // Swipes in the pager go through setPageNumber too, which keeps the seek bar, the
                // label and the book's start page in step.
                setPageNumber(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
    }

    ////////////////////////////////// Answer to rating proposal dialog /////////////////////////////////////////

    protected void checkRating()
    {
        // m_startTime above 0 means at least one onResume has run for this fragment.
        if(!m_rated && m_startTime > 0)
        {
            // For example, 50 stored minutes plus a 12-minute current session gives 62, so the
            // prompt is shown; 8 minutes would give 58 and nothing happens.
            int readTime = m_readTime + (int)((Calendar.getInstance().getTimeInMillis() - m_startTime) / (1000*60));
            if(readTime >= 60) // propose rating after 60 minutes of reading
            {
                getLibrarySettingsManager().set(LibrarySettingsManager.SETTINGS_NAME_RATING_DELAY, readTime);
                showRatingProposalDialog();
                // Setting m_rated stops further checks and stops onPause from adding time for this
                // fragment.
                m_rated = true;
            }
        }
    }

    protected void showRatingProposalDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        // Not cancelable: the dialog closes only through its two buttons.
        builder.setCancelable(false);
        LayoutInflater inflater = m_activity.getLayoutInflater();
        View viewRoot = inflater.inflate(R.layout.dialog_rating_proposal, null);
        builder.setView(viewRoot);

        final AlertDialog dialog = builder.create();
        dialog.show();
        // The rated flag is saved as soon as the dialog shows, whichever button is pressed, so
        // later fragments load m_rated as true and skip the prompt.
        getLibrarySettingsManager().set(LibrarySettingsManager.SETTINGS_NAME_RATED, true);

        Typeface typeface = StyleManager.getInstance(m_activity).getTypeface(10);
        TextView textView;
        Button button;

        textView = (TextView) viewRoot.findViewById(R.id.tv_text);
        textView.setTypeface(typeface);

        button = (Button)viewRoot.findViewById(R.id.btn_negative);
        button.setTypeface(typeface);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // The negative button opens a contact choice built from the contact URI string and
                // the mail-choice layout.
                ContactUtils.contact(
                        m_activity,
                        getString(R.string.uri_contact),
                        R.layout.dialog_not_like_choose_mail,
                        null);
            }
        });

        button = (Button)viewRoot.findViewById(R.id.btn_positive);
        button.setTypeface(typeface);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // The positive button opens the store page for this application's package.
                PlayMarketUtils.openPlayMarket(m_activity, LibraryApplication.getInstance().getAppPackageName());
            }
        });
    }

    ////////////////////////////////// Dialogs /////////////////////////////////////////
    private void showBookmarkDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        builder.setTitle(R.string.add_bookmark).setCancelable(true);

        final EditText editText = new EditText(m_activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        editText.setLayoutParams(lp);

        // The same helper reads the count now and saves the bookmark when OK is pressed.
        final BookmarkDbHelper bookmarkDBHelper = new BookmarkDbHelper();
        BookmarkArray bookmarks = bookmarkDBHelper.getAll();
        // The default name is the label followed by one more than the number of bookmarks getAll
        // returns: with three stored, the field starts as the label plus 4, and a null result
        // counts as none.
        int n = bookmarks != null ? bookmarks.size() + 1 : 1;
        String bookmarkName = getResources().getString(R.string.add_bookmark_label) + n;
        editText.setText(bookmarkName);

        builder.setView(editText);

        builder.setPositiveButton(R.string.add_bookmark_ok, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialogInterface, int i)
            {
                String bookmarkName = editText.getText().toString();

                // The bookmark points at the book's start offset as it is when OK is pressed,
                // under the name as edited.
                Bookmark bookmark = new Bookmark(getBook().getStartOffset(), bookmarkName, getBookInfo());

                bookmarkDBHelper.set(bookmark);

                dialogInterface.dismiss();

                Toast.makeText(m_activity, R.string.add_bookmark_toast, Toast.LENGTH_SHORT).show();

            }
        });
        builder.setNegativeButton(R.string.add_bookmark_cancel, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showLoadErrorDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Not cancelable; OK leads straight out of reading, since there is no book to show.
        builder.setCancelable(false)
                .setMessage(R.string.read_book_load_error)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        exitReading();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    ////////////////////////////////// Implement interfaces and button listener /////////////////////////////////////////

    @Override
    public void onContentSelected(ContentMark contentMark)
    {
        Book book = getBook();
        // The same plus-one shift as in startReading turns the chapter's page index into a pager
        // position.
        setPageNumber(book.getPageNumber(contentMark)+1);
        dl.closeDrawer(Gravity.LEFT);

        // Picking a chapter also hides the toolbar and status bar, returning straight to reading,
        // and locks the drawer closed as onMiddleButtonClick does.
        if(isToolbarVisible())
        {
            m_activity.m_toolbarVisible = false;
            rlToolbar.setVisibility(View.GONE);
            hideSystemUI();
            dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void onLeftButtonClick(View view)
    {
        if(isReading())
        {
            int i = getCurrentPageNumber();
            // Position 0 is the lowest; turning back there does nothing.
            if (i > 0)
                setPageNumber(i-1);
        }
    }

    @Override
    public void onMiddleButtonClick(View view)
    {
        if(isReading())
        {
            if (isToolbarVisible())
            {
                m_activity.m_toolbarVisible = false;
                rlToolbar.setVisibility(View.GONE);
                hideSystemUI();

                // Locked closed as in initDrawer, so edge swipes cannot open the contents while
                // the toolbar is hidden.
                dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            else
            {
                m_activity.m_toolbarVisible = true;
                rlToolbar.setVisibility(View.VISIBLE);
                // System bars are shown again only on Jelly Bean and later; the visibility
                // listener then sees the fullscreen flag cleared, but
                // synchronizeSystemUiWithToolbar leaves the bars alone because the toolbar is
                // visible.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    m_activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                llBottomToolbar.invalidate();

                // The drawer can be swiped open only while the toolbar is shown.
                dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    @Override
    public void onRightButtonClick(View view)
    {
        if(isReading())
        {
            Book book = getBook();
            int i = getCurrentPageNumber();
            // The upper bound matches the seek bar maximum, so the last reachable position equals
            // the page count.
            if (i < book.getPagesCount())
                setPageNumber(i+1);
        }
    }

    @Override
    public void onPageMeasure(final ViewParams viewParams)
    {
        // All work is posted to the UI thread because it touches views and starts the load task.
        m_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Maps the page height to 255 brightness steps: on a 1280-pixel page each pixel is
                // worth about 0.2, so a move across the full height spans the whole range.
                m_brightnessDriver.setCoeff(255.f / viewParams.m_height);
                BookViewParams bvp = getBookViewParams();
                // Stored view params that match the measured ones mean the existing layout fits,
                // so reading starts without loading; when they differ or there are none, the book
                // is laid out again.
                if(bvp != null && bvp.isEqual(viewParams)) // book can not have current params
                    startReading();
                else
                    startLoading(viewParams);
            }
        });
    }

    private void startLoading(ViewParams viewParams)
    {
        m_bookLoadTask = new BookLoadTask(getBookInfo(), new BookLoadTask.IBookLoadListener()
        {
            @Override
            public void onBookLoadBegin()
            {
                tvLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBookFormatError(String error)
            {

            }

            @Override
            public void onBookFormatEnd(BookInfo bookInfo, BookViewParams bookViewParams)
            {
                // The new book info and view params are stored, the text is read again and the old
                // pages are dropped, so the following progress batches rebuild the page list from
                // the start; refresh then updates the contents, the seek bar maximum and the label
                // against the emptied list.
                m_activity.m_book.setBookInfo(bookInfo);
                m_activity.m_book.setBookViewParams(bookViewParams);
                m_activity.m_book.setText(BookUtils.readBookText(m_activity.m_book));
                m_activity.m_book.clearPages();
                refresh(false);
            }

            @Override
            public void onBookLayoutProgress(PageArray pages)
            {
                m_activity.m_book.addPages(pages);
                if(isReading() == false)
                {
                    // Reading starts once the last page of a batch has an e value past the saved
                    // start offset. With a start offset of 5000, a last page whose e is 4800 only
                    // refreshes, and one whose e is 5200 starts reading.
                    Page page = pages.get(pages.size()-1);
                    if(page.e > m_activity.m_book.getStartOffset())
                        startReading();
                    else
                        refresh(false);
                }
                else
                    refresh(false);
            }

            @Override
            public void onBookLoadEnd(Book book)
            {
                if(book != null)
                {
                    // The finished book takes the start offset held by the book shown during
                    // loading before it replaces that book.
                    book.setStartOffset(m_activity.m_book.getStartOffset());
                    m_activity.m_book = book;

                    if(isReading() == false)
                        startReading();
                    else
                        refresh(false);

                    // Clearing the field makes a later cancelLoading do nothing for a task that
                    // has already ended.
                    m_bookLoadTask = null;

                    // The tutorial is shown after a successful load only until its setting records
                    // it as shown.
                    if(!getLibrarySettingsManager().get(LibrarySettingsManager.SETTINGS_NAME_TUTORIAL_READ_SHOWN, false))
                        m_activity.showTutorial();
                }
                else
                {
                    // A null book means the load failed: text and pages are cleared and the error
                    // dialog is shown, whose OK leaves reading.
                    m_activity.m_book.setText("");
                    m_activity.m_book.clearPages();
                    showLoadErrorDialog();
                }
            }
        });

        m_bookLoadTask.execute(viewParams);
    }

    private void updatePaginatorPages()
    {
        String format =  getResources().getString(R.string.pagination_text_format);
        // The label pairs the seek bar progress, which follows the pager position, with the book's
        // page count.
        String text = String.format(format, sbPagination.getProgress(), getBook().getPagesCount());
        tvPages.setText(text);
    }

    private void hideSystemUI()
    {
        m_activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
    }
    private void showSystemUI()
    {
        m_activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void synchronizeSystemUiWithToolbar()
    {
        // Only hides the bars; they are shown again only by onMiddleButtonClick when the toolbar
        // opens.
        if (false == isToolbarVisible())
            hideSystemUI();
    }
}
