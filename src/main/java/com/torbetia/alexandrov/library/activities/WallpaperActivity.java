/*
 * Loads the wallpaper through LibraryApplication's Picasso request in onCreate. When the bitmap
 * arrives it becomes the window background, so every subclass screen draws over it. A failed or
 * pending load leaves the window's current background as it is.
 */
package com.torbetia.alexandrov.library.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.torbetia.alexandrov.library.LibraryApplication;

/**
 * Shows the app's wallpaper behind its content, as the window background.
 */
public class WallpaperActivity extends BaseActivity {
    /**
     * Held here because Picasso keeps only a weak reference to its target.
     */
    private Target m_wallpaperTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Wrapped with the activity's resources so the drawable is scaled for the screen's
            // density.
            getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started right after super.onCreate, so the load runs while the subclass builds its
        // views.
        LibraryApplication.getInstance().loadWallpaper().into(m_wallpaperTarget);
    }
}
