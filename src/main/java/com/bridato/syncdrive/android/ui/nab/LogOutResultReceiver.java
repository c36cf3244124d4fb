package com.bridato.syncdrive.android.ui.nab;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.bridato.syncdrive.android.ui.application.SyncDrive;

/**
 * Result receiver passed to the logout task. For the splash screen, results go to the default
 * handling; for the Wi-Fi login, the application is told of the logout and the local media scan
 * starts again.
 */
class LogOutResultReceiver extends ResultReceiver {
    final NabBaseSplashActivity activity;
    final WifiLogin wifiLogin;
    LogOutResultReceiver(NabBaseSplashActivity activity, Handler handler){
        // Passing null gives no Handler, so results are delivered on whichever thread sends them.
        super(null);
        this.activity = activity;
        this.wifiLogin = null;
    }

    LogOutResultReceiver(WifiLogin activity, Handler handler) {
        super(null);
        this.activity = null;
        this.wifiLogin = activity;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if (wifiLogin != null) {
            ((SyncDrive) wifiLogin.getApplication()).onLogout();
            wifiLogin.mLocalMediaScanner.scheduleRescan();
        }
    }
}
