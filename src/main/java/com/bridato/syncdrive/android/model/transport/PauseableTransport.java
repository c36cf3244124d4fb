/*
 * Keeps a bit mask of pause reasons, set and cleared by connectivity, telephony and battery
 * events, and tells the callback of each change. pauseFor returns true only when the first bit
 * appears; resumeFor returns true only when the last bit clears. Network permission, from the
 * inherited masks, an override bit or the callback, sets or clears bit 2048 on connect and on new
 * masks. listenServices resets the masks and registers with the three sources; forgetServices
 * unregisters.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.Pauseable;
import com.bridato.syncdrive.android.model.util.listeners.BatteryState;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Base class of a pauseable transport service, paused and resumed by
 * connectivity, telephony and battery state changes.
 */
public abstract class PauseableTransport extends AllowedNetworks
        implements Pauseable, BatteryState.Listener,
                ConnectivityState.Listener, TelephonyState.Listener {

    protected ReentrantLock stateLock = new ReentrantLock();
    protected PauseableTransport$Callback callback = null;
    protected int pauseReasons = 0;
    /**
     * Bit 0x800 here, the same value as pause reason 2048, makes verifyNetworkPermission accept
     * any network.
     */
    protected int overrideFlags = 0;
    protected final Log log;
    private volatile boolean listening = false;
    private final ConnectivityState connectivityState;
    private final TelephonyState telephonyState;
    private final BatteryState batteryState;

    protected PauseableTransport(Log log,
            ConnectivityState connectivityState,
            TelephonyState telephonyState,
            BatteryState batteryState) {
        super();
        this.log = log;
        this.connectivityState = connectivityState;
        this.telephonyState = telephonyState;
        this.batteryState = batteryState;
    }

    public final synchronized int getPauseReasons() {
        return pauseReasons;
    }

    public final int getActiveNetworkType() {
        return connectivityState.getNetworkType();
    }

    @Override
    public boolean pauseFor(int reason) {
        boolean paused = false;
        if ((~pauseReasons & reason) != 0) {
            paused = (pauseReasons == 0);
            pauseReasons |= reason;
            if (callback != null) {
                callback.onPauseReasonChange(pauseReasons, (pauseReasons == 0));
            }
        }
        log.debug("transport.PauseableTransport", "pause(0x%x): %b, mPauseReason=0x%x", reason, paused,
                pauseReasons);
        return paused;
    }

    @Override
    public boolean resumeFor(int reason) {
        boolean resumed = false;
        if ((pauseReasons & reason) != 0) {
            pauseReasons &= ~reason;
            resumed = (pauseReasons == 0);
            if (callback != null) {
                callback.onPauseReasonChange(pauseReasons, (pauseReasons == 0));
            }
        }
        log.debug("transport.PauseableTransport", "resume(0x%x): %b, mPauseReason = 0x%x", reason,
                resumed, pauseReasons);
        return resumed;
    }

    protected final void listenServices() {
        log.debug("transport.PauseableTransport", "listenServices()");
        listening = true;
        // Both masks are zeroed before registering, dropping reasons left from an earlier session.
        pauseReasons = 0;
        overrideFlags = 0;
        connectivityState.addListener(this);
        telephonyState.addListener(this);
        batteryState.addListener(this);
    }

    protected final void forgetServices() {
        log.debug("transport.PauseableTransport", "forgetServices()");
        listening = false;
        connectivityState.removeListener(this);
        telephonyState.removeListener(this);
        batteryState.removeListener(this);
    }

    @Override
    public final void onConnected(int networkType) {
        log.debug("transport.PauseableTransport", "onConnected: 0x%h", this);

        boolean permissionOk = false;
        stateLock.lock();
        try {
            // Bit 2048 follows the permission result, and bit 1, set on disconnect, is cleared
            // either way. Roaming is checked only on a permitted network, with type 1 passed as
            // isWifi.
            permissionOk = verifyNetworkPermission(networkType);
            if (permissionOk) {
                resumeFor(2048);
            } else {
                pauseFor(2048);
            }
            resumeFor(1);

            if (permissionOk) {
                applyNetworkState((networkType == 1));
            }
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public final void onDisconnected() {
        log.debug("transport.PauseableTransport", "onDisconnected: 0x%h", this);
        pauseFor(1);
        // Clears 2048 so that, until the next connect rechecks permission, only the disconnect
        // reason holds.
        resumeFor(2048);
    }

    @Override
    public void onCallStarted() {
        log.debug("transport.PauseableTransport", "onCall: 0x%h", this);
        pauseFor(16);
    }

    @Override
    public final void onCallEnded() {

        log.debug("transport.PauseableTransport", "onHangup: 0x%h", this);
        resumeFor(16);
    }

    protected void applyNetworkState(boolean isWifi) {
        boolean isPermitted = (isWifi || !telephonyState.isRoaming());
        if (isPermitted) {
            onNotRoaming();
        } else {
            onRoaming();
        }
    }

    private boolean verifyNetworkPermission(int networkType) {
        log.debug("transport.PauseableTransport", "> activeNetworkType=%d, verifyNetworkPermission: 0x%h", networkType,
                this);
        boolean fPermitted = false;
        // Checks in order: the override bit, then allowedNetworks (-1 allows every type), then for
        // types in callbackNetworks the callback's answer. Anything else, or no callback, is
        // refused. For example, type 1 gives flag 2; with allowed 0x1 and callback mask 0x2, the
        // callback decides.
        if ((overrideFlags & 0x800) != 0) {
            log.debug("transport.PauseableTransport", "verifyNetworkPermission(): overridden, returning true");
            fPermitted = true;
        } else {
            int flag = (1 << networkType);
            if ((allowedNetworks & flag) != 0) {
                // permission already set
                fPermitted = true;
            } else if ((flag & callbackNetworks) != 0 && callback != null) {
                // ask user
                fPermitted = callback.onSwitchingToGreyNetwork();
            }
        }
        log.debug("transport.PauseableTransport", "< verifyNetworkPermission(): %b", fPermitted);

        return fPermitted;
    }

    @Override
    public final void setAllowedNetworks(int allowedNetworks, int callbackNetworks) {
        log.debug("transport.PauseableTransport", "setAllowedNetworks(0x%x, 0x%x)",
                allowedNetworks, callbackNetworks);
        super.setAllowedNetworks(allowedNetworks, callbackNetworks);
        // When shouldCheckNetworks is false, new masks take effect only at the next onConnected.
        if (shouldCheckNetworks()) {
            if (verifyNetworkPermission(connectivityState.getNetworkType())) {
                resumeFor(2048);
            } else {
                pauseFor(2048);
            }
        }
    }

    @Override
    public final boolean isListening() {
        return listening;
    }

    public abstract boolean shouldCheckNetworks();

}
