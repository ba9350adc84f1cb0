/*
 * Keeps an in-memory map of app settings loaded from the default SharedPreferences, and offers
 * typed get and set, default values, objects stored as JSON, and change listeners held by weak
 * reference. refresh fills the map. set and remove update the map first and write through to
 * SharedPreferences only for keys that isPreference accepts, so a few keys live only in memory and
 * are lost on reload. Every change to the map goes to notifyChange, which calls each live
 * ISettingsListener with the key. After startListenChanges, edits made elsewhere to the
 * preferences are copied into the map and announced too.
 */
package com.torbetia.alexandrov.library.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.PromotionActivity;
import com.torbetia.alexandrov.library.fragments.read.ReadFragment;
import com.torbetia.alexandrov.library.utils.DeviceUtils;
import com.torbetia.alexandrov.library.utils.SingletonGson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the preference change listener so that it can mirror edits made outside this class
 * once startListenChanges registers it.
 */
public class LibrarySettingsManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private List<WeakReference<ISettingsListener>> m_listeners = new ArrayList<>();

    /**
     * Cache of all settings keyed by name. Values keep the boxed type they were stored with
     * (Integer, Float, Boolean, Long or String), and callers must cast to that type.
     */
    protected Map<String, Object> m_settings;

    /**
     * Set by refresh; every other method assumes refresh has already run.
     */
    private SharedPreferences m_preferences;


    /**
     * Int. Version of the books database.
     */
    public final static String SETTINGS_NAME_DB_VERSION_BOOKS = "db_version_books";
    /**
     * Int. Last shown version of the books database.
     */
    public final static String SETTINGS_NAME_DB_VERSION_SHOWN_BOOKS = "db_version_shown_books";
    /**
     * Int. Version of the fanfics database.
     */
    public final static String SETTINGS_NAME_DB_VERSION_FANFICS = "db_version_fanfics";
    /**
     * Int. Version of the devices database.
     */
    public final static String SETTINGS_NAME_DB_VERSION_DEVICES = "db_version_devices";
    /**
     * Version of the apps database.
     */
    public final static String SETTINGS_NAME_DB_VERSION_APPS = "db_version_apps";
    /**
     * Version of the ads database.
     */
    public final static String SETTINGS_NAME_DB_VERSION_ADS = "db_version_ads";
    /**
     * Int. Last shown version of the fanfics database.
     */
    public final static String SETTINGS_NAME_DB_VERSION_SHOWN_FANFICS = "db_version_shown_fanfics";
    /**
     * Int. Theme for Day mode.
     */
    public static String SETTINGS_NAME_THEME_DAY;
    /**
     * Int. Theme for Night mode.
     */
    public static String SETTINGS_NAME_THEME_NIGHT;
    /**
     * String. Name of the book font.
     */
    public static String SETTINGS_NAME_BOOK_FONT_NAME;
    /**
     * Float. Size of the book font.
     */
    public static String SETTINGS_NAME_BOOK_FONT_SIZE;
    /**
     * Int. Text alignment of the book.
     */
    public static String SETTINGS_NAME_BOOK_TEXT_ALIGNMENT;
    /**
     * Can swipe set display brightness.
     */
    public static String SETTINGS_NAME_SWIPE_BRIGHTNESS;
    /**
     * Page scroll mode.
     */
    public static String SETTINGS_NAME_PAGE_SCROLL_MODE;
    /**
     * Int. Orientation of the book.
     */
    public static String SETTINGS_NAME_BOOK_ORIENTATION;
    /**
     * Can use volume buttons for navigation.
     */
    public static String SETTINGS_NAME_USE_VOLUME_BUTTONS;
    /**
     * Keep screen on?
     */
    public static String SETTINGS_NAME_KEEP_SCREEN_ON;
    /**
     * The bookshelf opens at the start.
     */
    public static String SETTINGS_NAME_START_BOOKSHELF;
    /**
     * Open the last book at the start.
     */
    public static String SETTINGS_NAME_OPEN_LAST_BOOK;
    /**
     * Bool. Use external memory.
     */
    public static String SETTINGS_NAME_USE_EXTERNAL_MEMORY;
    /**
     * Battery indicator.
     */
    public static String SETTINGS_NAME_BATTERY_SHOW_TYPE;
    /**
     * Is the font using bold.
     */
    public static String SETTINGS_NAME_BOOK_FONT_BOLD;
    /**
     * App data is restored.
     */
    public final static String SETTINGS_NAME_APP_DATA_RESTORED = "app_data_restored";
    /**
     * Version of the app the user was notified about as an update.
     */
    public final static String SETTINGS_NAME_NOTIFIED_VER_APP_UPDATE = "notified_ver_app_update";
    /**
     * Number of the app the user was notified about as new.
     */
    public final static String SETTINGS_NAME_NOTIFIED_NMB_APP_NEW = "notified_nmb_app_new";
    /**
     * Show cycles in the library.
     */
    public static String SETTINGS_NAME_SHOW_CYCLES_LIBRARY;
    /**
     * Show cycles in the bookshelf.
     */
    public static String SETTINGS_NAME_SHOW_CYCLES_BOOKSHELF;
    /**
     * Hide read books.
     */
    public static String SETTINGS_NAME_HIDE_READ_BOOKS;
    /**
     * Int. Lighting theme of the reader.
     */
    public final static String SETTINGS_NAME_LIGHTING_THEME = "lighting_theme";
    /**
     * Promotion try.
     */
    public final static String SETTINGS_NAME_PROMO_TRY_0 = "promo_try_0";
    /**
     * Promotion try.
     */
    public final static String SETTINGS_NAME_PROMO_TRY_1 = "promo_try_1";
    /**
     * Promotion try.
     */
    public final static String SETTINGS_NAME_PROMO_TRY_2 = "promo_try_2";
    /**
     * True. Device is promoted.
     */
    public final static String SETTINGS_NAME_PROMOTED = "promoted";
    /**
     * True. Device is registered.
     */
    public final static String SETTINGS_NAME_REGISTERED = "registered";
    /**
     * True. Rating is done.
     */
    public final static String SETTINGS_NAME_RATED = "rated";
    /**
     * Bookshelf. New books are loaded.
     */
    public final static String SETTINGS_NAME_NEW_BOOKS = "new_books";
    /**
     * Bookshelf. New fanfics are loaded.
     */
    public final static String SETTINGS_NAME_NEW_FANFICS = "new_fanfics";
    /**
     * Previous command.
     */
    public final static String SETTINGS_NAME_PREVIOUS_COMMAND = "previous_command";
    /**
     * Last opened book.
     */
    public final static String SETTINGS_NAME_LAST_OPENED_BOOK = "last_opened_book";
    /**
     * Int. Date for next rating request.
     */
    public final static String SETTINGS_NAME_RATING_DELAY = "rating_delay";
    /**
     * Bool. Tutorial on the read screen is shown.
     */
    public final static String SETTINGS_NAME_TUTORIAL_READ_SHOWN = "tutorial_read_shown";
    /**
     * Uri to the wallpaper file
     */
    public final static String SETTINGS_NAME_WALLPAPER_FILE = "wallpaper_file";
    /**
     * String. Wallpaper URL.
     */
    public final static String SETTINGS_NAME_WALLPAPER_URL = "wallpaper_url";

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructor">

    protected LibrarySettingsManager(Context context) {
        // Must come first, because setDefaultSettings reads through m_settings, which refresh
        // creates.
        refresh(context);

        // These keys are static fields read from resources. Each new instance overwrites them, and
        // they stay null until the first instance is built.
        SETTINGS_NAME_THEME_DAY = context.getString(R.string.settings_key_theme_day);
        SETTINGS_NAME_THEME_NIGHT = context.getString(R.string.settings_key_theme_night);
        SETTINGS_NAME_BOOK_FONT_NAME = context.getString(R.string.settings_key_book_font_name);
        SETTINGS_NAME_BOOK_FONT_SIZE = context.getString(R.string.settings_key_book_font_size);
        SETTINGS_NAME_BOOK_TEXT_ALIGNMENT = context.getString(R.string.settings_key_book_text_alignment);
        SETTINGS_NAME_SWIPE_BRIGHTNESS = context.getString(R.string.settings_key_swipe_brightness);
        SETTINGS_NAME_PAGE_SCROLL_MODE = context.getString(R.string.settings_key_page_scroll_mode);
        SETTINGS_NAME_BOOK_ORIENTATION = context.getString(R.string.settings_key_book_orientation);
        SETTINGS_NAME_USE_VOLUME_BUTTONS = context.getString(R.string.settings_key_use_volume_buttons);
        SETTINGS_NAME_KEEP_SCREEN_ON = context.getString(R.string.settings_key_keep_screen_on);
        SETTINGS_NAME_START_BOOKSHELF = context.getString(R.string.settings_key_start_bookshelf);
        SETTINGS_NAME_OPEN_LAST_BOOK = context.getString(R.string.settings_key_open_last_book);
        SETTINGS_NAME_USE_EXTERNAL_MEMORY = context.getString(R.string.settings_key_use_external_memory);
        SETTINGS_NAME_BATTERY_SHOW_TYPE = context.getString(R.string.settings_key_battery_show_type);
        SETTINGS_NAME_BOOK_FONT_BOLD = context.getString(R.string.settings_key_book_font_bold);
        SETTINGS_NAME_SHOW_CYCLES_LIBRARY = context.getString(R.string.settings_key_show_cycles_library);
        SETTINGS_NAME_SHOW_CYCLES_BOOKSHELF = context.getString(R.string.settings_key_show_cycles_bookshelf);
        SETTINGS_NAME_HIDE_READ_BOOKS = context.getString(R.string.settings_key_hide_read_books);

        // Runs after the keys above are assigned because many defaults use them. With a null key,
        // set would reach isPreference, whose switch on a null String throws NullPointerException.
        setDefaultSettings(context);
    }

    /**
     * Reloads settings from SharedPreferences.
     */
    public void refresh(Context context) {
        m_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Copying getAll into a new HashMap lets set and remove change the cache without touching
        // the map the preferences returned. Calling refresh again drops memory-only keys such as
        // NEW_BOOKS.
        m_settings = new HashMap<>(m_preferences.getAll());
    }

    /**
     * Called when shared preferences are changed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reads the whole map to fetch one key. For a removed key this yields null, so the cache
        // keeps the key with a null value, which get then reports as missing.
        Map<String, ?> settings = sharedPreferences.getAll();
        m_settings.put(key, settings.get(key));
        notifyChange(key);
    }

    public void startListenChanges() {
        // Until this is called, edits made directly through getSharedPreferences are not seen by
        // the cache; pair each call with stopListenChanges.
        m_preferences.registerOnSharedPreferenceChangeListener(this);
    }

    public void stopListenChanges() {
        m_preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    public SharedPreferences getSharedPreferences() {
        // Writes made directly on this object bypass the cache unless startListenChanges is
        // active.
        return m_preferences;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Methods">

    protected void setDefaultSettings(Context context) {

        // Each check fills a key only when it is missing, so stored user values survive. The casts
        // throw ClassCastException if a stored value has another type.
        if ((Integer) get(SETTINGS_NAME_NOTIFIED_NMB_APP_NEW) == null) {
            set(SETTINGS_NAME_NOTIFIED_NMB_APP_NEW, -3);
        }

        if ((Integer) get(SETTINGS_NAME_DB_VERSION_DEVICES) == null)
            set(SETTINGS_NAME_DB_VERSION_DEVICES, 0);

        if ((Integer) get(SETTINGS_NAME_DB_VERSION_BOOKS) == null)
            set(SETTINGS_NAME_DB_VERSION_BOOKS, 0);

        // The shown version starts equal to the current version. For example, a stored books
        // version 7 with no shown version gives a shown version of 7.
        if ((Integer) get(SETTINGS_NAME_DB_VERSION_SHOWN_BOOKS) == null)
            set(SETTINGS_NAME_DB_VERSION_SHOWN_BOOKS, get(SETTINGS_NAME_DB_VERSION_BOOKS, 0));

        if ((Integer) get(SETTINGS_NAME_DB_VERSION_FANFICS) == null)
            set(SETTINGS_NAME_DB_VERSION_FANFICS, 0);

        if ((Integer) get(SETTINGS_NAME_DB_VERSION_SHOWN_FANFICS) == null)
            set(SETTINGS_NAME_DB_VERSION_SHOWN_FANFICS, get(SETTINGS_NAME_DB_VERSION_FANFICS, 0));

        set(SETTINGS_NAME_NEW_BOOKS, false);
        set(SETTINGS_NAME_NEW_FANFICS, false);


        // NEW_BOOKS and NEW_FANFICS above are set without a check because isPreference keeps them
        // out of storage, so they restart as false on each construction.
        if ((String) get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_NAME) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_NAME, context.getResources().getString(R.string.font_name_fira_sans));

        // Stored as a Float, so later reads of this key must cast to Float, not Integer.
        if ((Float) get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_SIZE) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_SIZE, 16f);

        if ((Integer) get(LibrarySettingsManager.SETTINGS_NAME_BOOK_TEXT_ALIGNMENT) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_BOOK_TEXT_ALIGNMENT, context.getResources().getInteger(R.integer.alignment_left));

        if ((Integer) get(LibrarySettingsManager.SETTINGS_NAME_THEME_DAY) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_THEME_DAY, context.getResources().getInteger(R.integer.theme_day_light));

        if ((Integer) get(LibrarySettingsManager.SETTINGS_NAME_THEME_NIGHT) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_THEME_NIGHT, context.getResources().getInteger(R.integer.theme_night_light));

        if ((Boolean) get(LibrarySettingsManager.SETTINGS_NAME_SWIPE_BRIGHTNESS) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_SWIPE_BRIGHTNESS, true);

        if ((Integer) get(LibrarySettingsManager.SETTINGS_NAME_BOOK_ORIENTATION) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_BOOK_ORIENTATION, context.getResources().getInteger(R.integer.orientation_auto));

        if ((Integer) get(LibrarySettingsManager.SETTINGS_NAME_PAGE_SCROLL_MODE) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_PAGE_SCROLL_MODE, context.getResources().getInteger(R.integer.page_scroll_both));

        if ((Boolean) get(LibrarySettingsManager.SETTINGS_NAME_USE_VOLUME_BUTTONS) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_USE_VOLUME_BUTTONS, true);

        if ((Boolean) get(LibrarySettingsManager.SETTINGS_NAME_KEEP_SCREEN_ON) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_KEEP_SCREEN_ON, true);

        if ((Boolean) get(LibrarySettingsManager.SETTINGS_NAME_START_BOOKSHELF) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_START_BOOKSHELF, false);

        if ((Boolean) get(LibrarySettingsManager.SETTINGS_NAME_OPEN_LAST_BOOK) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_OPEN_LAST_BOOK, false);

        if ((Boolean) get(LibrarySettingsManager.SETTINGS_NAME_USE_EXTERNAL_MEMORY) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_USE_EXTERNAL_MEMORY, false);

        if ((Integer) get(LibrarySettingsManager.SETTINGS_NAME_BATTERY_SHOW_TYPE) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_BATTERY_SHOW_TYPE, context.getResources().getInteger(R.integer.battery_hide));

        if ((Boolean) get(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_BOLD) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_BOOK_FONT_BOLD, false);

        set(LibrarySettingsManager.SETTINGS_NAME_SHOW_CYCLES_LIBRARY, true);

        set(LibrarySettingsManager.SETTINGS_NAME_SHOW_CYCLES_BOOKSHELF, true);

        // The two show-cycles keys above are memory-only as well, so they go back to true on each
        // construction.
        if ((Boolean) get(LibrarySettingsManager.SETTINGS_NAME_HIDE_READ_BOOKS) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_HIDE_READ_BOOKS, false);

        if ((Integer) get(LibrarySettingsManager.SETTINGS_NAME_LIGHTING_THEME) == null)
            set(LibrarySettingsManager.SETTINGS_NAME_LIGHTING_THEME, ReadFragment.LightingTheme.Day.toInt());

        // Runs at most once per stored state: after registration, REGISTERED is persisted, so
        // later constructions skip the call.
        if (get(LibrarySettingsManager.SETTINGS_NAME_PROMOTED, false) && !get(LibrarySettingsManager.SETTINGS_NAME_REGISTERED, false)) {
            PromotionActivity.registerDevice(context, DeviceUtils.generatePromoCode());
            set(LibrarySettingsManager.SETTINGS_NAME_REGISTERED, true);
        }
    }

    /**
     * Decides which keys are written through to SharedPreferences. The previous command, the
     * new-book and new-fanfic flags and the two show-cycles keys stay only in memory; every other
     * key is persisted.
     */
    protected boolean isPreference(String name) {
        switch (name) {
            case SETTINGS_NAME_PREVIOUS_COMMAND:
            case SETTINGS_NAME_NEW_BOOKS:
            case SETTINGS_NAME_NEW_FANFICS:
                return false;
            default:
                // The show-cycles keys are compared with equals here instead of being switch
                // cases, because they are read from resources and are not compile-time constants.
                return !name.equals(SETTINGS_NAME_SHOW_CYCLES_LIBRARY) && !name.equals(SETTINGS_NAME_SHOW_CYCLES_BOOKSHELF);
        }
    }

    /**
     * Unchecked cast: the caller's target type decides the cast, so a wrong type fails with
     * ClassCastException where the result is used, not here.
     */
    public <T> T get(@NonNull String sKey) {
        return (T) m_settings.get(sKey);
    }

    /**
     * Returns defaultValue both for missing keys and for keys cached with a null value.
     */
    public <T> T get(@NonNull String sKey, T defaultValue) {
        T value = get(sKey);
        return value != null ? value : defaultValue;
    }

    /**
     * Updates the cache, persists the value when isPreference allows it, and notifies listeners
     * only when the value differs from the cached one. value must not be null.
     */
    public <T> void set(@NonNull String sKey, @NonNull T value) {
        T oldValue = get(sKey);
        boolean isNew;
        if (value.getClass().getSimpleName().equals("String")){
            isNew = !value.equals(oldValue);
        }
        else {
            isNew = value != oldValue;
        }

        if (isNew) {
            m_settings.put(sKey, value);
            // Memory-only keys skip storage but still notify listeners.
            if (isPreference(sKey))
                setPreference(sKey, value);
            notifyChange(sKey);
        }
    }


    /**
     * When the key is not cached, nothing happens and no notification is sent.
     */
    public void remove(@NonNull String sKey) {
        if (m_settings.containsKey(sKey)) {
            m_settings.remove(sKey);
            if (isPreference(sKey))
                m_preferences.edit().remove(sKey).apply();
            notifyChange(sKey);
        }
    }

    /**
     * The old value is decoded to the same class and compared with equals, so an equal object
     * causes no write and no notification.
     */
    public void setObject(@NonNull String sKey, @NonNull Object object) {
        Object oldObject = getObject(sKey, object.getClass());
        if (!object.equals(oldObject)) {
            // Stored as a JSON String under sKey, which set then handles like any other String.
            String json = SingletonGson.getInstance().toJson(object);
            set(sKey, json);
        }
    }

    /**
     * Returns null when the key is missing or the JSON cannot be parsed into tClass; a parse error
     * is only printed. The cached value must be a String, or the assignment throws
     * ClassCastException.
     */
    public <T> T getObject(@NonNull String sKey, @NonNull Class<T> tClass) {
        T object = null;
        String json = get(sKey);
        if (json != null) {
            try {
                object = SingletonGson.getInstance().fromJson(json, tClass);
            }
            catch (Exception ex) { ex.printStackTrace(); }
        }
        return object;
    }

    /**
     * Chooses the SharedPreferences put method from the runtime class name of the value. A value
     * of any other class is not written and stays only in the cache. apply updates the preferences
     * in memory at once and writes to disk in the background.
     */
    private <T> void setPreference(String sKey, T value) {
        switch (value.getClass().getSimpleName()) {
            case "boolean":
            case "Boolean":
                m_preferences.edit().putBoolean(sKey, (Boolean) value).apply();
                break;
            case "float":
            case "Float":
                m_preferences.edit().putFloat(sKey, (Float) value).apply();
                break;
            case "int":
            case "Integer":
                m_preferences.edit().putInt(sKey, (Integer) value).apply();
                break;
            case "long":
            case "Long":
                m_preferences.edit().putLong(sKey, (Long) value).apply();
                break;
            case "String":
                m_preferences.edit().putString(sKey, (String) value).apply();
                break;
        }
    }
    //  </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Listener">

    public interface ISettingsListener {
        /**
         * Receives only the changed key; listeners read the new value back with get.
         */
        void onSettingChanged(String sKey);
    }

    /**
     * Listeners are held weakly, so the caller must keep its own strong reference or the listener
     * is dropped and stops receiving calls. A listener already in the list, matched by identity,
     * is not added twice.
     */
    public void registerSettingsListener(ISettingsListener listener) {
        checkAliveListeners();

        for (WeakReference<ISettingsListener> record: m_listeners)
            if (record.get() == listener)
                return;

        m_listeners.add(new WeakReference<>(listener));
    }

    public void unregisterSettingsListener(ISettingsListener listener) {
        checkAliveListeners();

        // Removing inside the for-each loop works only because the loop breaks right after the
        // removal.
        for (WeakReference<ISettingsListener> record: m_listeners)
            if (record.get() == listener) {
                m_listeners.remove(record);
                break;
            }
    }

    private void checkAliveListeners() {
        // Drops records whose listener has been collected. cnt steps back after each removal so
        // that the element shifted into that index is checked too; for example, removing index 1
        // of 3 moves the old index 2 to index 1.
        for (int cnt = 0; cnt < m_listeners.size(); cnt++) {
            WeakReference<ISettingsListener> record = m_listeners.get(cnt);
            if (record.get() == null) {
                m_listeners.remove(record);
                --cnt;
            }
        }
    }

    protected void notifyChange(String sKey) {
        // Prunes dead records first, then calls listeners in registration order. A listener that
        // registers or unregisters during its callback changes the list mid-iteration and triggers
        // ConcurrentModificationException.
        checkAliveListeners();

        for (WeakReference<ISettingsListener> record: m_listeners) {
            ISettingsListener listener = record.get();
            if (listener != null) {
                listener.onSettingChanged(sKey);
            }
        }
    }

    // </editor-fold>
}
