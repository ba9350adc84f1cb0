/*
 * Hosts the reading screen for one book. It builds the Book from a saved state or from the
 * BookInfo in its start intent, then swaps read fragments (reading, settings, tutorial) into one
 * container on the back stack. Touch, key and back events go first to whichever fragment is in
 * that container. Settings drive screen orientation and keep-screen-on. From onCreate to onDestroy
 * the activity listens for settings and ad callbacks, and it silences audio while an ad is open.
 */
package com.torbetia.alexandrov.library.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torbetia.alexandrov.ad.AdManager;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.ad.LibraryAdManager;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.db.BookDbHelper;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.fragments.BaseFragment;
import com.torbetia.alexandrov.library.fragments.read.BookReadFragment;
import com.torbetia.alexandrov.library.fragments.read.ReadFragment;
import com.torbetia.alexandrov.library.fragments.read.SettingsReadFragment;
import com.torbetia.alexandrov.library.fragments.read.TutorialReadFragment;
import com.torbetia.alexandrov.library.manager.AudioManager;
import com.torbetia.alexandrov.library.manager.BrightnessManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;

public class BookReadActivity extends BaseActivity implements
		BaseFragment.IFragmentListener,
		LibrarySettingsManager.ISettingsListener, AdManager.IAdListener {
	
	/**
	 * Bundle keys shared by getStartIntent, onSaveInstanceState and onCreate; the start intent
	 * carries only ARG_BOOK_INFO.
	 */
	private static final String ARG_BOOK_INFO = "book_info";
	private static final String ARG_BOOK_VIEW_PARAMS = "book_view_params";
	private static final String ARG_TOOLBAR_VISIBLE = "toolbar_visible";
	
	public static final int REQUEST_CODE = 1;
	
	/**
	 * The book being read; it is public so fragments can reach it, and it survives recreation as
	 * its BookInfo plus BookViewParams.
	 */
	public Book m_book = null;
	public boolean m_toolbarVisible = false;
	
	private BrightnessManager m_brightnessManager;
	/**
	 * Non-null only while audio is silenced for an open ad; onAdClosed and onStop unmute through
	 * it and then clear it.
	 */
	private AudioManager m_audioManager = null;
	/**
	 * While true, changes to the orientation setting are ignored and the screen stays where
	 * lockOrientation pinned it.
	 */
	private boolean m_orientationLocked = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LibrarySettingsManager settingsManager = getLibrarySettingsManager();
		
		// On recreation the Book is rebuilt from the database with the saved info and view params,
		// and its text is read again, since only those two parcelables go into the bundle.
		if (savedInstanceState != null) {
			m_toolbarVisible = savedInstanceState.getBoolean(ARG_TOOLBAR_VISIBLE);
			
			BookInfo bookInfo = savedInstanceState.getParcelable(ARG_BOOK_INFO);
			BookViewParams bookViewParams = savedInstanceState.getParcelable(ARG_BOOK_VIEW_PARAMS);
			
			if (bookInfo != null && bookViewParams != null) {
				BookDbHelper bookDBHelper = new BookDbHelper();
				m_book = bookDBHelper.get(bookInfo, bookViewParams);
				if (m_book != null) {
					m_book.setText(BookUtils.readBookText(m_book));
				}
			}
		}
		
		// The orientation is requested before setContentView, so the layout is first inflated in
		// the orientation the setting asks for.
		setOrientation();
		setContentView(R.layout.activity_book_read);
		
		// Covers first launch, or a restore that yielded no book. The intent's BookInfo is looked
		// up again in the database and wrapped in a new Book, and no text is loaded here.
		if (m_book == null) {
			Bundle extras = getIntent().getExtras();
			BookInfo bookInfo = extras.getParcelable(ARG_BOOK_INFO);
			BookInfoDbHelper bookInfoDBHelper = new BookInfoDbHelper();
			bookInfo = bookInfoDBHelper.get(bookInfo);
			m_book = new Book(bookInfo);
		}
		
		// Runs only on first creation; after recreation the fragment manager restores its own back
		// stack, so adding BookReadFragment again would stack a duplicate.
		if (savedInstanceState == null) {
			settingsManager.set(LibrarySettingsManager.SETTINGS_NAME_LAST_OPENED_BOOK, m_book.getBookInfo().getId());
			
			BookReadFragment fragment = new BookReadFragment();
			showFragment(fragment);
		}
		
		m_brightnessManager = new BrightnessManager(this);
		
		// The listener registration and periodical start made here are undone in onDestroy, which
		// keeps the pair balanced over the activity's life.
		LibraryAdManager libraryAdManager = LibraryAdManager.getInstance(this);
		libraryAdManager.registerAdListener(this);
		libraryAdManager.setAdGroupMask(-1);
		libraryAdManager.startPeriodical(false);
		
		settingsManager.registerSettingsListener(this);
	}
	
	protected void onDestroy() {
		LibrarySettingsManager settingsManager = getLibrarySettingsManager();
		settingsManager.unregisterSettingsListener(this);
		
		LibraryAdManager libraryAdManager = LibraryAdManager.getInstance(this);
		libraryAdManager.stopPeriodical();
		libraryAdManager.unregisterAdListener(this);
		
		super.onDestroy();
	}
	
	protected void onStart() {
		super.onStart();
		
		// Brightness control is on only between onStart and onStop.
		m_brightnessManager.setControl(true);
		
		LibraryAdManager libraryAdManager = LibraryAdManager.getInstance(this);
		// An ad may already be open when the activity starts, in which case onAdOpened does not
		// fire again, so audio is silenced here as well.
		if (libraryAdManager.isAdOpened()) {
			m_audioManager = new AudioManager(this);
			m_audioManager.silence(true);
		}
	}
	
	protected void onStop() {
		LibraryAdManager libraryAdManager = LibraryAdManager.getInstance(this);
		// Unmutes only while an ad is still open and this activity silenced it; once the ad
		// closes, onAdClosed has already unmuted and cleared the manager.
		if (libraryAdManager.isAdOpened() && m_audioManager != null) {
			m_audioManager.silence(false);
			m_audioManager = null;
		}
		
		m_brightnessManager.setControl(false);
		
		super.onStop();
	}
	
	protected void onResume() {
		super.onResume();
		
		Window window = getWindow();
		
		LibrarySettingsManager settings = getLibrarySettingsManager();
		// Read on every resume because onPause always clears the flag, so keep-screen-on holds
		// only while the activity is in the foreground.
		boolean keepScreenOn = (Boolean)settings.get(LibrarySettingsManager.SETTINGS_NAME_KEEP_SCREEN_ON);
		if (keepScreenOn) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		LibraryAdManager adManager =LibraryAdManager.getInstance(this);
		adManager.showPeriodical();
		adManager.resume();
	}
	
	protected void onPause() {
		super.onPause();
		
		LibraryAdManager adManager =LibraryAdManager.getInstance(this);
		adManager.pause();

		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		View decorView = window.getDecorView();
		// Removes any system UI visibility listener set on the decor view, so none is called back
		// while the activity is paused.
		decorView.setOnSystemUiVisibilityChangeListener(null);
	}
	
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The current read fragment sees each touch first; if it returns true, the event stops
		// here and the activity's own views never get it.
		ReadFragment fragment = getReadFragment();
		if (fragment != null && fragment.dispatchTouchEvent(ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public boolean dispatchKeyEvent(KeyEvent event) {
		ReadFragment fragment = getReadFragment();
		if (fragment != null && fragment.dispatchKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	public void onBackPressed() {
		ReadFragment fragment = getReadFragment();
		// A fragment that returns true has handled back itself, and the back stack is left alone.
		if (fragment != null && fragment.onBackPressed()) {
			return;
		}
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Every fragment, the first one included, goes on the back stack. Popping the last entry
		// would leave the container empty, so with one entry left the activity closes, as the
		// support activity's own back would pop it.
		if (fragmentManager.getBackStackEntryCount() > 1) {
			fragmentManager.popBackStack();
		} else {
			finish();
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only the BookInfo and BookViewParams are saved, not the text, which onCreate reloads
		// through BookUtils.readBookText.
		outState.putParcelable(ARG_BOOK_INFO, m_book.getBookInfo());
		outState.putParcelable(ARG_BOOK_VIEW_PARAMS, m_book.getBookViewParams());
		outState.putBoolean(ARG_TOOLBAR_VISIBLE, m_toolbarVisible);
	}
	
	@Override
	public void onFragmentCreated(BaseFragment fragment) {
	}
	
	@Override
	public void onSettingChanged(String name) {
		// The orientation setting takes effect at once unless lockOrientation has pinned the
		// screen; lockOrientation(false) applies it later.
		if (LibrarySettingsManager.SETTINGS_NAME_BOOK_ORIENTATION.equals(name) && !m_orientationLocked) {
			setOrientation();
		}
	}
	
	@Override
	public void onAdOpened() {
		// Silences audio for as long as the ad is open; onAdClosed undoes it.
		m_audioManager = new AudioManager(this);
		m_audioManager.silence(true);
	}
	
	@Override
	public void onAdClosed() {
		if (m_audioManager != null) {
			m_audioManager.silence(false);
			m_audioManager = null;
		}
	}
	
	public BrightnessManager getBrightnessManager() {
		return m_brightnessManager;
	}
	
	public void showSettings() {
		SettingsReadFragment fragment = new SettingsReadFragment();
		showFragment(fragment);
	}
	
	public void showTutorial() {
		TutorialReadFragment fragment = new TutorialReadFragment();
		showFragment(fragment);
	}
	
	private void showFragment(ReadFragment fragment) {
		// Nothing is shown once the activity is finishing. Each fragment replaces the one in
		// rl_fragment and goes on the back stack, so back returns to the previous one. If commit
		// throws IllegalStateException, as it does after state is saved, the exception is
		// swallowed and the fragment is not shown.
		if (!isFinishing()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			try {
				FragmentTransaction ft = fragmentManager.beginTransaction().replace(R.id.rl_fragment, fragment);
				ft.addToBackStack(null);
				ft.commit();
			} catch (IllegalStateException e) {}
		}
	}
	
	public ReadFragment getReadFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The cast holds because showFragment only places ReadFragment subclasses in rl_fragment;
		// returns null when the container is empty.
		return (ReadFragment) fragmentManager.findFragmentById(R.id.rl_fragment);
	}
	
	public void lockOrientation(boolean lock) {
		m_orientationLocked = lock;
		if (m_orientationLocked) {
			// Locking pins the screen to its current physical orientation, reverse ones included,
			// rather than to the setting.
			setRequestedOrientation(getOrientation());
		} else {
			setOrientation();
		}
	}
	
	private void setOrientation() {
		LibrarySettingsManager settingsManager = getLibrarySettingsManager();
		int orientation = (Integer)settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_BOOK_ORIENTATION);
		// The setting is matched against the portrait and landscape resource integers; any other
		// value lets the sensor choose among all four orientations.
		if (orientation == getResources().getInteger(R.integer.orientation_portrait)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation == getResources().getInteger(R.integer.orientation_landscape)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}
	
	private int getOrientation() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		int rotation = getWindowManager().getDefaultDisplay().getRotation();

		// Tests whether the display's natural orientation is portrait: at 0 or 180 degrees the
		// screen is taller than wide, or at 90 or 270 it is wider than tall. For example, a phone
		// at ROTATION_90 with 1920x1080 pixels takes this branch and yields LANDSCAPE. A display
		// at ROTATION_0 with 1280x800 falls to the else branch and also yields LANDSCAPE.
		if (((rotation == Surface.ROTATION_0  || rotation == Surface.ROTATION_180) && height > width) ||
			((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {

			switch (rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
		} else {
			// On natural-landscape displays each rotation maps a quarter turn further: ROTATION_90
			// is portrait and ROTATION_270 is reverse portrait.
			switch (rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			}
		}
		return orientation;
	}
	
	/**
	 * Builds the intent onCreate expects, with the BookInfo under ARG_BOOK_INFO.
	 */
	public static Intent getStartIntent(Context context, BookInfo bookInfo) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(ARG_BOOK_INFO, bookInfo);
		Intent intent = new Intent(context, BookReadActivity.class);
		intent.putExtras(bundle);
		return intent;
	}
}
