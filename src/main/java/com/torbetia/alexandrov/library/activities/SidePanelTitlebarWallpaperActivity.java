/*
 * Builds a shell around every screen that extends it: a DrawerLayout side panel, a title bar and a
 * content frame. onCreate inflates the shell through super.setContentView, and the overridden
 * setContentView then puts each subclass's layout into the content frame, so subclasses must call
 * super.onCreate before setting their content. The panel's header and logo come from
 * LibraryApplication. Each entry closes the drawer and passes its command number to
 * LibraryApplication.startCommandActivity. Back first closes an open drawer.
 */
package com.torbetia.alexandrov.library.activities;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.utils.ContactUtils;

/**
 * A screen with a title bar and a side panel over the wallpaper. The side panel moves between the
 * app's screens through LibraryApplication.startCommandActivity; the subclass's content view goes
 * below the title bar.
 */
public class SidePanelTitlebarWallpaperActivity extends WallpaperActivity {
    /**
     * Commands of the app's screens.
     */
    public static final int COMMAND_LIBRARY = 2;
    public static final int COMMAND_FANFICS = 3;
    public static final int COMMAND_BOOKSHELF = 4;
    public static final int COMMAND_BOOKMARKS = 5;
    public static final int COMMAND_FAQ = 6;
    public static final int COMMAND_PROMOTION = 7;

    /**
     * Set in onCreate and used by every panel click and by back handling, so those work only after
     * onCreate has run.
     */
    private DrawerLayout m_drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super is needed here: this class's own setContentView inflates into fl_side_content,
        // which exists only once the shell layout is set.
        super.setContentView(R.layout.activity_side_panel);

        m_drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        findViewById(R.id.iv_side_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_drawerLayout.openDrawer(Gravity.START);
            }
        });

        LibraryApplication application = LibraryApplication.getInstance();
        ((ImageView) findViewById(R.id.iv_side_panel_header)).setImageResource(application.getSidePanelHeaderWallpaper());
        ImageView logo = (ImageView) findViewById(R.id.iv_side_panel_logo);
        // A logo resource of 0 means none, and the view is hidden rather than left empty.
        if (application.getSidePanelLogo() != 0) {
            logo.setImageResource(application.getSidePanelLogo());
        } else {
            logo.setVisibility(View.GONE);
        }

        setCommand(R.id.tv_side_library, COMMAND_LIBRARY);
        setCommand(R.id.tv_side_fanfics, COMMAND_FANFICS);
        setCommand(R.id.tv_side_bookshelf, COMMAND_BOOKSHELF);
        setCommand(R.id.tv_side_bookmarks, COMMAND_BOOKMARKS);
        setCommand(R.id.tv_side_faq, COMMAND_FAQ);
        setCommand(R.id.tv_side_promotion, COMMAND_PROMOTION);
        // Contact is not a command screen: it closes the drawer and hands the uri_contact string
        // to ContactUtils instead of startCommandActivity.
        findViewById(R.id.tv_side_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_drawerLayout.closeDrawers();
                ContactUtils.contact(SidePanelTitlebarWallpaperActivity.this, getString(R.string.uri_contact));
            }
        });
    }

    /**
     * The layout goes into the content area below the title bar.
     */
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup content = (ViewGroup) findViewById(R.id.fl_side_content);
        // Clearing first lets a second call replace the content instead of stacking layouts;
        // attachToRoot true adds the inflated view straight to the frame.
        content.removeAllViews();
        getLayoutInflater().inflate(layoutResID, content, true);
    }

    @Override
    protected boolean onBackPressedPreprocess() {
        // An open drawer is only closed and true is returned; otherwise the decision is left to
        // the parent's preprocessing.
        if (m_drawerLayout.isDrawerOpen(Gravity.START)) {
            m_drawerLayout.closeDrawers();
            return true;
        }
        return super.onBackPressedPreprocess();
    }

    public void setTitlebarTitle(@StringRes int titleResId) {
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText(titleResId);
    }

    /**
     * Shows the title bar's menu control; a tap on it calls the listener with the control.
     */
    protected void setTitlebarMenu(View.OnClickListener listener) {
        // Visibility is set here, so a screen that calls this shows the control whatever the
        // layout's default is.
        View menu = findViewById(R.id.iv_titlebar_menu);
        menu.setVisibility(View.VISIBLE);
        menu.setOnClickListener(listener);
    }

    /**
     * Binds one panel entry to its command; the command is captured as final for the click
     * listener, and the drawer closes before the new screen starts.
     */
    private void setCommand(int viewId, final int command) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_drawerLayout.closeDrawers();
                LibraryApplication.getInstance().startCommandActivity(SidePanelTitlebarWallpaperActivity.this, command);
            }
        });
    }
}
