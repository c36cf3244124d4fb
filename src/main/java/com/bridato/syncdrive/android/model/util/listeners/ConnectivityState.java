/*
 * Tracks whether a network is connected and of which type, and tells registered listeners when
 * that changes. listen() seeds networkType from the ConnectivityManager and then registers for
 * connectivity broadcasts. Each broadcast runs onReceive, which updates networkType and queues
 * CONNECTED or DISCONNECTED through callListeners. notifyListener reports the stored state to each
 * listener as it is added, and forget() undoes the registration.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is a singleton used to receive updates regarding the network connectivity.<br/>
 * It is a receiver of the CONNECTIVITY_CHANGE intent.
 *
 */
@Singleton
public class ConnectivityState extends AbstractStateReceiver {
    private static final String LOG_TAG = "cloud.util.listeners.ConnectivityState";

    /**
     * This interface must be implemented by callers wanting to receive connectivity events.<br/>
     * To receive the events, call ConnectivityState.addListener(ConnectivityState.Listener).
     *
     */
    public static interface Listener extends StateListener {
        void onConnected(int networkType);
        void onDisconnected();
    }

	/**
     * Commands send to all registered listeners
     */
    public enum Command {
    	/**
    	 * Sent with the value of getNetworkType()
    	 */
    	CONNECTED,
		DISCONNECTED,
    }

    private final Context context;
    private final ConnectivityManager connectivityManager;
    /**
     * Last connected network type seen, or -1 when no network is connected; notifyListener uses
     * its sign to choose between onConnected and onDisconnected.
     */
    private int networkType = -1;

    @Inject
    public ConnectivityState(Context context, Log log, ConnectivityManager connectivityManager) {
        super(log);
        log.debug(LOG_TAG, "ConnectivityState()");
        this.context = context;
        this.connectivityManager = connectivityManager;
    }

    /**
     * Registers for events about the connectivity state.
     */
    public final void listen() {
        log.debug(LOG_TAG, "listen()");
        // Read the current network type before registering
        if (connectivityManager != null) {
            // Reading the type before registering lets listeners added before the first broadcast
            // get the real state; if no network is connected, the field keeps its previous value.
            NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (currentNetworkInfo != null && currentNetworkInfo.isConnected()) {
                networkType = currentNetworkInfo.getType();
            }
        }
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Unregister this class class as a receiver of the CONNECTIVITY_CHANGE intent.
     */
    public final void forget() {
        log.debug(LOG_TAG, "forget()");
        // listen() must run first, because Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        context.unregisterReceiver(this);
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @SuppressLint("NewApi")
	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        log.debug(LOG_TAG, "> onReceive(%s)", action);
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo networkInfo;
            // From Ice Cream Sandwich on, the active network comes from the ConnectivityManager;
            // older releases use the NetworkInfo carried in the broadcast extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            	networkInfo = connectivityManager.getActiveNetworkInfo();
            } else {
            	networkInfo = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            }

            if (networkInfo == null) {
                log.debug(LOG_TAG, "0, networkInfo==null");
            } else {
                log.debug(LOG_TAG, "0, networkInfo.type=%d, networkInfo.state=%s", networkInfo.getType(), networkInfo.getState());
            }

            // A missing or unconnected NetworkInfo is not final: the manager is queried again, and
            // the device counts as disconnected only if that also reports no connected network.
            if (networkInfo == null || !networkInfo.isConnected()) {
                // Query the ConnectivityManager directly
                networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo == null) {
                    log.debug(LOG_TAG, "1, networkInfo==null");
                } else {
                    log.debug(LOG_TAG, "1, networkInfo.type=%d, networkInfo.state=%s", networkInfo.getType(), networkInfo.getState());
                }
            }

            if (networkInfo != null && networkInfo.isConnected()) {
                int activeNetworkType = networkInfo.getType();
                log.debug(LOG_TAG, "activeNetworkType=%d", activeNetworkType);
                // CONNECTED is sent only on a type change: with networkType 1, a broadcast
                // reporting type 0 stores 0 and sends onConnected(0), and a second broadcast with
                // type 0 sends nothing.
                if (this.networkType != activeNetworkType) {
                	log.debug(LOG_TAG, "network change: %d-->%d", this.networkType, activeNetworkType);
                	this.networkType = activeNetworkType;
                	callListeners(Command.CONNECTED, activeNetworkType);
                }
            } else {
            	// There is no change check here, so every broadcast without a connected network
            	// sends DISCONNECTED again, even when networkType is already -1.
            	log.debug(LOG_TAG, "network change: %d--> -1", this.networkType);
            	this.networkType = -1;
            	callListeners(Command.DISCONNECTED, null);
            }
        }
        log.debug(LOG_TAG, "< onReceive()");
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.util.listeners.AbstractStateReceiver#notifyListener(com.bridato.syncdrive.android.model.util.listeners.AbstractStateReceiver.StateListener)
     */
    @Override
    protected final void notifyListener(StateListener l) {
        Listener listener = (Listener)l;
        // A negative networkType, such as the -1 stored on disconnect, counts as disconnected.
        if (networkType < 0) {
            listener.onDisconnected();
        } else {
            listener.onConnected(networkType);
        }
    }

    /**
     * Gets the currently active network type.
     * @return The current active network type.
     */
    public final int getNetworkType() {
        return this.networkType;
    }

    /* (non-Javadoc)
     * @see com.bridato.syncdrive.android.model.util.listeners.AbstractStateReceiver#callListener(com.bridato.syncdrive.android.model.util.listeners.AbstractStateReceiver.StateListener, java.lang.Object, java.lang.Object)
     */
    @Override
    protected final void callListener(StateListener l, Object action, Object data) {
        // Every registered listener must implement ConnectivityState.Listener for this cast to
        // succeed, and onReceive passes only Command values as the action.
        Listener listener = (Listener)l;
        switch((Command)action) {
        case CONNECTED:
            // CONNECTED data is the boxed network type from onReceive, and a null payload skips
            // the call instead of unboxing it.
            if (data != null) {
                int networkType = ((Integer)data).intValue();
                listener.onConnected(networkType);
            }
    		break;
    	case DISCONNECTED:
            listener.onDisconnected();
    		break;
    	default:
    		break;
    	}
    }
}
