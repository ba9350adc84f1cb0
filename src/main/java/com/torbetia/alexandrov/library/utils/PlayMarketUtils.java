/*
 * Helpers for the store: opening a package's page, and checking on a worker thread whether that
 * page exists. Both build their addresses from string resources formatted with the package name.
 * The app form is used for opening; the web form is used for checking and as the fallback.
 */
package com.torbetia.alexandrov.library.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torbetia.alexandrov.library.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class PlayMarketUtils {
    /**
     * Applies to both connect and read, so a check can take up to about twenty seconds before
     * answering no.
     */
    private static final int TIMEOUT_MS = 10000;

    public interface ICheckPlayMarketListener {
        void onPlayMarketChecked(boolean exist);
    }

    /**
     * Opens the package's page in the store app, or on the store's web site without it.
     */
    public static void openPlayMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.play_market_uri, packageName)));
        // Needed because the context may not be an activity, for example an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reuses the same intent with the web address. When no app handles that either,
            // nothing opens and no error reaches the caller.
            intent.setData(Uri.parse(context.getString(R.string.play_market_url, packageName)));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Asks the store's web site whether the package has a page there, and answers on the main
     * thread. A store that does not answer counts as no.
     */
    public static void checkPlayMarket(final Activity activity, final String packageName, final ICheckPlayMarketListener listener) {
        final String url = activity.getString(R.string.play_market_url, packageName);
        // Runs on a separate thread because Android forbids network calls on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean exist = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    // Only a 200 response means yes. Any other code, a timeout, or any IO or
                    // runtime error leaves false.
                    exist = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    connection.disconnect();
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
                final boolean result = exist;
                // Passes a final copy because the inner Runnable can capture only final locals.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPlayMarketChecked(result);
                    }
                });
            }
        }).start();
    }
}
