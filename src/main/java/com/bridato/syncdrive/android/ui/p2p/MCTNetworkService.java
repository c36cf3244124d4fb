/*
 * A started, never-bound service whose only job is to switch mobile data back on, through
 * AutoConnectHandler.toggleMobileData(true, false). It does this either on the change-networks
 * action or when the app's task is removed, and it stops itself after either. Any other start only
 * keeps it running, which is what lets onTaskRemoved be delivered later.
 */
package com.bridato.syncdrive.android.ui.p2p;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bridato.syncdrive.android.model.application.InjectedService;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.p2p.utils.AutoConnectHandler;

import javax.inject.Inject;

/**
 * Runs from the start of a content transfer (startWifiTransfer) until the transfer's task is gone,
 * whether its end screen closed it or the user swiped it away: then mobile data, if the transfer
 * switched it off, is switched on again.
 */
public class MCTNetworkService extends InjectedService {

    private static final String TAG = "MCTNetworkService";

    @Inject
    Log mLog;

    @Inject
    AutoConnectHandler mAutoConnectHandler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLog.debug(TAG, "onStartCommand: watching the transfer's task");
        // A null intent or any other action changes nothing: the service just stays started and
        // keeps watching for the task to go.
        if (intent != null && "com.minonia.android.p2p.CHANGE_NETWORKS_ACTION".equals(intent.getAction())) {
            // a stopped restore gives the phone its mobile data back
            mAutoConnectHandler.toggleMobileData(true, false);
            stopSelf();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until someone starts it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        mLog.debug(TAG, "onTaskRemoved: restoring mobile data");
        mAutoConnectHandler.toggleMobileData(true, false);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }
}
