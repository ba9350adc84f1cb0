/*
 * Answers whether the active network is connected and keeps one connectivity BroadcastReceiver per
 * listener. startListen registers the receiver with the given context and records it in a map;
 * stopListen removes it and unregisters it through the listener itself, so both calls must use the
 * same context. Both methods are synchronized over the map.
 */
package com.torbetia.alexandrov.library.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Connectivity: whether the network is up, and listening for it to change.
 */
public class NetworkManager {
    public interface INetworkListener {
        void onNetworkStateChanged(NetworkInfo.DetailedState state);
    }

    private static NetworkManager m_instance = null;

    private Map<INetworkListener, BroadcastReceiver> m_receivers = new HashMap<>();

    public static synchronized NetworkManager getInstance() {
        if (m_instance == null) {
            m_instance = new NetworkManager();
        }
        return m_instance;
    }

    public boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        // No active network counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The listener hears the network state on each connectivity change until stopListen.
     */
    public synchronized void startListen(final Context context, final INetworkListener listener) {
        // A listener that is already registered is skipped, so it is never told about a change
        // twice.
        if (m_receivers.containsKey(listener)) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // The state is read through the context used to register; with no active network,
                // DISCONNECTED is sent.
                NetworkInfo networkInfo = getNetworkInfo(context);
                listener.onNetworkStateChanged(networkInfo != null ? networkInfo.getDetailedState() : NetworkInfo.DetailedState.DISCONNECTED);
            }
        };
        m_receivers.put(listener, receiver);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The listener is also the context it listened with.
     */
    public synchronized <T extends Context & INetworkListener> void stopListen(T listener) {
        BroadcastReceiver receiver = m_receivers.remove(listener);
        // A listener that never listened, or has already stopped, does nothing here.
        if (receiver != null) {
            listener.unregisterReceiver(receiver);
        }
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }
}
