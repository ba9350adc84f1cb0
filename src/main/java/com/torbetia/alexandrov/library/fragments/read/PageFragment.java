/*
 * Renders one reader page: position 0 shows the book cover, and any higher position n shows the
 * text of page n-1 together with a page counter, a clock and a battery readout. When attached it
 * takes the ReadFragment from the hosting BookReadActivity and registers itself through
 * onPageAttached. All book data, text settings and button handling come from that fragment. The
 * position comes from the arguments, from saved state or from setPosition, and show() draws
 * whichever content it selects. A settings listener lives only as long as the view and recolours
 * the text; a timer runs only while the fragment is resumed and refreshes the clock.
 */
package com.torbetia.alexandrov.library.fragments.read;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.BookReadActivity;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;
import com.torbetia.alexandrov.library.utils.BookUtils;
import com.torbetia.alexandrov.library.widgets.ReadPageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/*
A fragment that draws one page of book text, or the book cover.
*/
public class PageFragment extends Fragment implements LibrarySettingsManager.ISettingsListener {

    /**
     * One key serves both the creation arguments and the saved instance state.
     */
    protected static final String ARG_POSITION = "position";

    /**
     * Both references are set in onAttach; every later data lookup and click goes through
     * m_fragment.
     */
    private BookReadActivity m_activity = null;
    private ReadFragment m_fragment = null;

    /**
     * -1 means no position yet, and show() draws nothing until it is 0 or more.
     */
    private int m_position = -1;
    private ImageView ivCover;
    private ReadPageView vReadPage;
    /**
     * Non-null only between onResume and onPause, and only on text pages.
     */
    private Timer m_clockTimer = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Rethrows the cast failure with a message that names the required host type.
        try {
            m_activity = (BookReadActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must extend BookReadActivity");
        }
        // The activity must already hold its read fragment, because the page reports itself to it
        // immediately.
        m_fragment = m_activity.getReadFragment();
        m_fragment.onPageAttached(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            // Falls back to -1 when no position argument was given.
            m_position = bundle.getInt(ARG_POSITION, -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_page, container, false);

        ivCover = (ImageView) view.findViewById(R.id.iv_cover);
        vReadPage = (ReadPageView) view.findViewById(R.id.v_page_read);

        // A saved position overrides the argument only when it is valid, that is 0 or more.
        if (savedInstanceState != null) {
            int position = savedInstanceState.getInt(ARG_POSITION, -1);
            if(position >= 0) {
                m_position = position;
            }
        }

        // Draws before any listener is registered, which relies on m_fragment from onAttach.
        show();

        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        // Registered here and unregistered in onDestroyView, so it matches the lifetime of the
        // view.
        settingsManager.registerSettingsListener(this);

        Button leftButton = (Button) view.findViewById(R.id.leftButton);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three buttons forward to the read fragment, whose base hooks do nothing.
                m_fragment.onLeftButtonClick(v);
            }
        });
        Button middleButton = (Button) view.findViewById(R.id.middleButton);
        middleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_fragment.onMiddleButtonClick(v);
            }
        });
        Button rightButton = (Button) view.findViewById(R.id.rightButton);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_fragment.onRightButtonClick(v);
            }
        });

        // In swipe mode only the two side buttons are disabled; the middle button stays enabled in
        // every mode.
        int mode = (Integer) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_PAGE_SCROLL_MODE);
        if (mode == getResources().getInteger(R.integer.page_scroll_swipe)) {
            leftButton.setEnabled(false);
            rightButton.setEnabled(false);
        } else {
            leftButton.setEnabled(true);
            rightButton.setEnabled(true);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        settingsManager.unregisterSettingsListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cover page has no clock, so no timer is started for it.
        if (!isCoverPage()) {
            // start timer
            m_clockTimer = new Timer();

            // The first tick comes after 500 ms and then one every 60000 ms. The time is formatted
            // on the timer thread, but the view is updated on the UI thread because Android views
            // may only be touched there.
            m_clockTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    final String strTime = sdf.format(calendar.getTime());

                    if (m_activity != null) {
                        m_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                vReadPage.setTime(strTime);
                            }
                        });
                    }
                }
            }, 500, 60000);     // every minute
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling here pairs with creation in onResume, so no timer keeps running while the
        // fragment is paused.
        if (m_clockTimer != null) {
            m_clockTimer.cancel();
            m_clockTimer = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the position so that a recreated fragment restores the same page in onCreateView.
        outState.putInt(ARG_POSITION, m_position);
    }

    @Override
    public void onSettingChanged(String name) {
        // Cover pages ignore setting changes, since they show no text.
        if (!isCoverPage())
            updateSettings(name);
    }

    /**
     * Only stores the value; the page is not redrawn until show() runs.
     */
    void setPosition(int position) {
        m_position = position;
    }

    private void updateSettings(String name) {
        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
        // The lighting theme setting is an integer that maps to Day or Night.
        ReadFragment.LightingTheme theme = ReadFragment.LightingTheme.fromInt((Integer)settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_LIGHTING_THEME));

        // Recolours on a null name, which showText uses to force it, or on a lighting theme
        // change, or when the theme setting of the active mode changes. For example, changing the
        // night theme while Day is active is ignored.
        if (name == null
                || name.equals(LibrarySettingsManager.SETTINGS_NAME_LIGHTING_THEME)
                || (theme == ReadFragment.LightingTheme.Day && name.equals(LibrarySettingsManager.SETTINGS_NAME_THEME_DAY))
                || (theme == ReadFragment.LightingTheme.Night && name.equals(LibrarySettingsManager.SETTINGS_NAME_THEME_NIGHT))) {

            int readTheme;
            // Day reads the day theme; any other value reads the night theme.
            if (theme == ReadFragment.LightingTheme.Day) {
                readTheme = (Integer) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_THEME_DAY);
            } else {
                readTheme = (Integer) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_THEME_NIGHT);
            }

            // The read theme id is used directly as an index into the foreground colour array.
            int[] readPageFore = this.getResources().getIntArray(R.array.readPageFore);
            vReadPage.setTextColor(readPageFore[readTheme]);
        }
    }

    private boolean isCoverPage() {
        return (m_position == 0);
    }

    /**
     * A NullPointerException while drawing is printed and swallowed rather than thrown.
     */
    public void show() {
        if (m_position >= 0) {
            try {
                if (isCoverPage()) {
                    showCover();
                } else {
                    showText();
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
    }

    /**
     * INVISIBLE, unlike GONE, keeps the hidden page view's layout space.
     */
    private void showCover() {
        BookUtils.loadBookCover(getContext(), m_fragment.getBookInfo(), ivCover, false, false, null);
        ivCover.setVisibility(View.VISIBLE);
        vReadPage.setVisibility(View.INVISIBLE);
    }

    private void showText() {
        vReadPage.applySettings(
                getContext(),
                m_fragment.getFontName(),
                m_fragment.getFontSize(),
                m_fragment.getTextAlignment());

        // Page text is indexed one below the position, so position 3 shows page index 2; null text
        // is shown as empty.
        CharSequence sequence = m_fragment.getPageText(m_position - 1);
        vReadPage.setText(sequence != null ? sequence : "");

        // The format receives the position and the total page count, for example 5 and 120.
        String pageStr = String.format(
                getResources().getString(R.string.page_pages_format),
                m_position, m_fragment.getPagesCount());
        vReadPage.setPages(pageStr);
        setBatteryLevel();

        // Passing null forces the text colour to be applied on every draw.
        updateSettings(null);

        ivCover.setVisibility(View.INVISIBLE);
        vReadPage.setVisibility(View.VISIBLE);
    }

    private void setBatteryLevel() {
        // With battery_hide these stay null and 0, and that pair is still passed to the page view.
        String batteryStr = null;
        int iconId = 0;

        LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();

        int showType = (Integer) settingsManager.get(LibrarySettingsManager.SETTINGS_NAME_BATTERY_SHOW_TYPE);
        if (showType != getResources().getInteger(R.integer.battery_hide)) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
            // registering anything.
            Intent batteryStatus = getContext().registerReceiver(null, ifilter);

            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Level over scale gives a fraction, for example 45 / 100 = 0.45.
            float batteryPct = level / (float)scale;

            // showType is a bitmask, so the text bit and the image bit are checked separately and
            // can both be set.
            if ((showType & getResources().getInteger(R.integer.battery_show_text)) != 0) {    // show battery level
                // Rounds the percentage, for example 0.456 becomes "46%".
                batteryStr = String.format("%d%%", Math.round(batteryPct * 100));
            }

            if ((showType & getResources().getInteger(R.integer.battery_show_image)) != 0) {    // show battery image
                int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // Any plugged source (USB, AC or wireless) counts as charging and selects the
                // charging icon variant.
                boolean usbCharge = (chargePlug & BatteryManager.BATTERY_PLUGGED_USB) != 0;
                boolean acCharge = (chargePlug & BatteryManager.BATTERY_PLUGGED_AC) != 0;
                boolean wirelessCharge = (chargePlug & BatteryManager.BATTERY_PLUGGED_WIRELESS) != 0;
                boolean isCharging = usbCharge | acCharge | wirelessCharge;

                // A full status picks the full icon whatever the computed fraction is.
                if (status == BatteryManager.BATTERY_STATUS_FULL) {
                    iconId = isCharging ? R.drawable.ic_battery_charging_full_24px : R.drawable.ic_battery_full_24px;
                } else {
                    // The first matching lower bound wins: 0.85 gives the 80 icon, 0.45 gives the
                    // 30 icon, and anything below 0.3 gives the 20 icon.
                    if (batteryPct >= 0.9) {
                        iconId = isCharging ? R.drawable.ic_battery_charging_90_24px : R.drawable.ic_battery_90_24px;
                    } else if (batteryPct >= 0.8) {
                        iconId = isCharging ? R.drawable.ic_battery_charging_80_24px : R.drawable.ic_battery_80_24px;
                    } else if (batteryPct >= 0.6) {
                        iconId = isCharging ? R.drawable.ic_battery_charging_60_24px : R.drawable.ic_battery_60_24px;
                    } else if (batteryPct >= 0.5) {
                        iconId = isCharging ? R.drawable.ic_battery_charging_50_24px : R.drawable.ic_battery_50_24px;
                    } else if (batteryPct >= 0.3) {
                        iconId = isCharging ? R.drawable.ic_battery_charging_30_24px : R.drawable.ic_battery_30_24px;
                    } else {
                        iconId = isCharging ? R.drawable.ic_battery_charging_20_24px : R.drawable.ic_battery_20_24px;
                    }
                }
            }
        }

        vReadPage.setBattery(batteryStr, iconId);
    }

    /**
     * Factory that puts the position in the arguments, where onCreate reads it.
     */
    public static PageFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(PageFragment.ARG_POSITION, position);

        PageFragment fragment = new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
