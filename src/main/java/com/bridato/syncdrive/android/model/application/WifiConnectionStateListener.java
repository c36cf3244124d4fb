/*
 * Turns connectivity broadcasts into Handler messages through three receivers that callers fetch
 * with getters and register themselves. The wifi and mobile connection receivers compare the
 * reported NetworkInfo state name with the last one they saw. Only on a change do they message the
 * foremost handler, when it is set, and each registered handler, using what 1 for wifi and 0 for
 * mobile, with the state name as obj. The wifi-state receiver instead compares the WifiManager
 * state code and messages its own handler and list. Both receivers and the register methods read
 * and change the same plain fields.
 */
package com.bridato.syncdrive.android.model.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WifiConnectionStateListener {
    /**
     * Handlers messaged by both connection receivers; registerHandler adds to this list and
     * unregisterHandler removes from it.
     */
    List<Handler> connectionHandlers;
    /**
     * Extra target for connection messages, checked for null before each send; the mobile receiver
     * also skips it when the previous mobile state was SUSPENDED.
     */
    Handler foremostHandler = null;
    /**
     * Last wifi state name the wifi receiver acted on; it starts as null, and
     * equalsIgnoreCase(null) is false, so the first wifi broadcast always counts as a change.
     */
    String wifiState = null;
    /**
     * Plays the same role for the mobile receiver, and also decides whether the foremost handler
     * is skipped.
     */
    String mobileState = null;
    final Log log;

    /**
     * Single optional target for wifi state code messages; it is sent to before the handler list.
     */
    Handler wifiStateHandler = null;
    List<Handler> wifiStateHandlers;
    /**
     * Last WifiManager state code that was forwarded; it starts at -1, which matches no
     * WifiManager state constant, so the first broadcast is always forwarded.
     */
    int wifiStateCode = -1;

    /**
     * Reacts to the same kind of broadcast as wifiReceiver, but tracks the numeric WifiManager
     * state instead of the connection state name.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            NetworkInfo networkInfo = intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            // The type name is matched without regard to case; broadcasts for any other network
            // type are ignored.
            if (networkInfo.getTypeName().equalsIgnoreCase("wifi")) {
                // The code is read from WifiManager directly, not from the broadcast's
                // NetworkInfo.
                int curState = getWifiState(context);
                if (curState != wifiStateCode) {
                    if (wifiStateHandler != null) {
                        sendStateMessage(wifiStateHandler, curState);
                    }
                    for (Handler handler : wifiStateHandlers) {
                        sendStateMessage(handler, curState);
                    }
                    // Updated only after all sends, so a later broadcast carrying the same code is
                    // dropped.
                    wifiStateCode = curState;
                }

            }
        }

        // the wifi state code itself is sent as the message type
        private void sendStateMessage(Handler handler, int connectionState) {
            // Message.obtain takes a message from the shared pool; setTarget followed by
            // sendToTarget posts it to that handler's queue.
            Message msg = Message.obtain();
            msg.what = connectionState;
            msg.setTarget(handler);
            msg.sendToTarget();
        }
    };

    private BroadcastReceiver wifiReceiver;
    private BroadcastReceiver mobileReceiver;

    @Inject
    public WifiConnectionStateListener(final Log log) {
        connectionHandlers = new ArrayList<>();
        wifiStateHandlers = new ArrayList<>();
        this.log = log;
        wifiReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                NetworkInfo networkInfo = intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo.getTypeName().equalsIgnoreCase(
                        "wifi")) {
                    log.debug("application.WifiConnectionStateListener",
                            "receive wifi change, current state=%s, old=%s",
                            networkInfo.getState(), wifiState);
                    // Compared as strings with the cached name: a cached "CONNECTED" and a new
                    // CONNECTED state send nothing, while a new DISCONNECTED state sends a
                    // message.
                    if (!networkInfo.getState().toString()
                            .equalsIgnoreCase(wifiState)) {
                        log.debug("application.WifiConnectionStateListener",
                                "NEW wifi state= %s", networkInfo.getState());
                        if (foremostHandler != null) {
                            log.debug("application.WifiConnectionStateListener",
                                    "wifi send message to mForemostConHandler");
                            sendStateMessage(foremostHandler, networkInfo
                                    .getState().toString());
                        }
                        for (Handler handler : connectionHandlers) {
                            sendStateMessage(handler, networkInfo.getState()
                                    .toString());
                        }
                        // Cached after sending, so repeated broadcasts carrying the same state are
                        // dropped.
                        wifiState = networkInfo.getState().toString();
                    }
                }
            }

            private void sendStateMessage(Handler handler,
                                          String connectionState) {
                Message msg = Message.obtain();
                // what 1 marks a wifi connection message and the mobile receiver uses 0, so a
                // handler registered for both can tell them apart.
                msg.what = 1;
                msg.obj = connectionState;
                msg.setTarget(handler);
                msg.sendToTarget();
            }
        };

        mobileReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo.getTypeName().equalsIgnoreCase(
                        "mobile")) {
                    log.debug("application.WifiConnectionStateListener",
                            "receive mobile change, current state=%s, old=%s",
                            networkInfo.getState(), mobileState);
                    if (!networkInfo.getState().toString()
                            .equalsIgnoreCase(mobileState)) {
                        log.debug("application.WifiConnectionStateListener",
                                  "NEW mobile state= %s", networkInfo.getState());
                        if (foremostHandler != null) {
                            // The foremost handler is skipped when the previous mobile state was
                            // SUSPENDED; for example, SUSPENDED to CONNECTED reaches only the
                            // registered handlers, and mobileState is still updated below.
                            if (!NetworkInfo.State.SUSPENDED.toString()
                                    .equalsIgnoreCase(mobileState)) {
                                log.debug("application.WifiConnectionStateListener",
                                        "mobile send message to mForemostConHandler");
                                sendStateMessage(foremostHandler, networkInfo
                                                .getState().toString());
                            } else {
                                log.debug("application.WifiConnectionStateListener",
                                         "mobile send message to " +
                                         "mForemostConHandler - CANCELLED because prevState was: %s",
                                         mobileState);
                            }
                        }
                        // Registered handlers get every mobile change, including changes that
                        // follow SUSPENDED.
                        for (Handler handler : connectionHandlers) {
                            sendStateMessage(handler, networkInfo.getState()
                                    .toString());
                        }
                        mobileState = networkInfo.getState().toString();
                    }
                }
            }

            private void sendStateMessage(Handler handler,
                                          String connectionState) {
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = connectionState;
                msg.setTarget(handler);
                msg.sendToTarget();
            }

        };
    }

    /**
     * Null is refused with false; otherwise the result of List.add is returned, so the same
     * handler can be added twice and then gets each message twice.
     */
    public final boolean registerHandler(Handler handler) {
        if (handler != null)
            return connectionHandlers.add(handler);
        return false;
    }

    /**
     * Removes one occurrence per call, so a handler added twice needs two calls; returns false for
     * null or for a handler that is not in the list.
     */
    public final boolean unregisterHandler(Handler handler) {
        if (handler != null)
            return connectionHandlers.remove(handler);
        return false;
    }

    /**
     * Returns one of the WifiManager WIFI_STATE_ constants, read from the system wifi service.
     */
    public static int getWifiState(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getWifiState();
    }

    /**
     * This receiver is only created here; registering it with a Context and a matching intent
     * filter is up to the caller, and the same applies to the two getters below.
     */
    public final BroadcastReceiver getWifiConnectionReceiver() {
        return wifiReceiver;
    }

    public final BroadcastReceiver getMobileConnectionReceiver() {
        return mobileReceiver;
    }

    public final BroadcastReceiver getWifiStateReceiver() {
        return wifiStateReceiver;
    }
}
