/*
 * A started service that, while the "waiting_for_wifi" preference is true, listens for
 * connectivity events and starts a backup once WiFi is connected. onStartCommand registers this
 * service with ConnectivityState at most once, guarded by the listening flag, and onDestroy
 * unregisters it. onConnected clears the preference, starts a backup with the flags stored under
 * "waiting_for_wifi_flags" and stops the service. If the preference is already false on start or
 * on a connection event, the service stops itself.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Intent;
import android.os.IBinder;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;

import javax.inject.Inject;

public class WaitForWifiService extends InjectedService implements Constants, ConnectivityState.Listener {

    @Inject
    WifiStatusProvider mWifiStatusProvider;
    @Inject
    ConnectivityState mConnectivityState;
    @Inject
	SyncUtils mSyncUtils;
    @Inject
    Log mLog;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    /**
     * Set on registration and cleared on removal, so repeated start commands never add the
     * listener twice and onDestroy removes it only if it was added.
     */
    private volatile boolean listening = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isWaitingForWifi()) {
            if (!listening) {
                mLog.d("WaitForWifiService", "onStartCommand: App is waiting for WiFi, starting listening... #WFW");
                listening = true;
                mConnectivityState.addListener(this);
            } else {
                mLog.d("WaitForWifiService", "onStartCommand: App is waiting for WiFi, already listening... #WFW");
            }
            // START_STICKY lets the system restart the service; the intent is never read, so a
            // restart with a null intent is fine.
            return START_STICKY;
        } else {
            mLog.d("WaitForWifiService", "onStartCommand: App is NOT waiting for WiFi, stopSelf(). #WFW");
            // With nothing to wait for, the service stops and asks not to be restarted.
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    private boolean isWaitingForWifi(){
        return mPreferencesEndPoint.getBoolean("waiting_for_wifi");
    }

    @Override
	public void onDestroy() {
        mLog.d("WaitForWifiService", "onDestroy #WFW");
        if (listening) {
            mLog.d("WaitForWifiService", "onDestroy: Unregistering listener #WFW");
            listening = false;
            mConnectivityState.removeListener(this);
        } else {
            mLog.d("WaitForWifiService", "onDestroy: Not listening #WFW");
		}
		super.onDestroy();
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public final void onDisconnected() {
        // Losing connectivity changes nothing; waiting continues until the next connect event.
        mLog.d("WaitForWifiService", "onDisconnected: Ignoring #WFW");
    }

    @Override
    public final synchronized void onConnected(int type) {
        if (isWaitingForWifi()) {
            boolean isWifiConnected = mWifiStatusProvider.isWifiConnected();
            if (isWifiConnected) {
                mLog.d("WaitForWifiService", "onConnected: App is waiting for WiFi + WiFi is connected. Starting backup, canceling the waiting state. #WFW");
                // The flag is cleared before the backup starts, so a later connect event finds
                // nothing to wait for; missing stored flags default to 0.
                mPreferencesEndPoint.putBoolean("waiting_for_wifi", false);
                int flags = mPreferencesEndPoint.getInt("waiting_for_wifi_flags", 0);
                mSyncUtils.startBackup(getApplicationContext(), flags);
                stopSelf();
            } else {
                mLog.d("WaitForWifiService", "onConnected: App is waiting for WiFi, but WiFi is NOT connected. Waiting... #WFW");
            }
        } else {
            mLog.d("WaitForWifiService", "onConnected: App is NOT waiting for WiFi, stopSelf(). #WFW");
            stopSelf();
        }
    }

    @Override
    public final boolean isListening() {
        return listening;
    }
}
