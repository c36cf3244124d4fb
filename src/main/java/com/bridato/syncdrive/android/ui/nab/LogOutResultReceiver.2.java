package com.bridato.syncdrive.android.ui.nab;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.bridato.syncdrive.android.ui.application.SyncDrive;

class LogOutResultReceiver extends ResultReceiver {

    final WifiLogin activity;

    LogOutResultReceiver(WifiLogin activity, Handler handler) {
        super(null);
        this.activity = activity;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        ((SyncDrive) activity.getApplication()).onLogout();
        activity.mLocalMediaScanner.startScan();
    }
}
