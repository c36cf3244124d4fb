/*
 * Passes each connectivity broadcast to listeners kept in one static list, so every receiver
 * instance notifies the same set. onReceive looks up the active network once and hands that same
 * NetworkInfo, possibly null, to each listener in the order they were added.
 */
package com.welmerix.appenrich.android.sdk.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welmerix.appenrich.android.sdk.utils.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives connectivity changes and hands the active network to every registered
 * {@link NetworkStateChangeListener}.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {

    /**
     * A copy-on-write list lets addListener run while onReceive iterates. The loop walks a
     * snapshot, so a listener added during a broadcast is notified from the next one. A listener
     * added twice is notified twice.
     */
    private static final List<NetworkStateChangeListener> listeners = new CopyOnWriteArrayList<NetworkStateChangeListener>();

    public static void addListener(NetworkStateChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.debug("NetworkStateChangeReceiver: onReceive: intent = " + intent);
        // A missing ConnectivityManager is treated like no network, and listeners then receive
        // null.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when there is no network at all
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        for (NetworkStateChangeListener listener : listeners) {
            listener.conectivityStateChanged(networkInfo);
        }
    }
}
