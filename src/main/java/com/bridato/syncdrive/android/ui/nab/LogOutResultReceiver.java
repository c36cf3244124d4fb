package com.bridato.syncdrive.android.ui.nab;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Result receiver passed to the logout task; results go to the default handling.
 */
class LogOutResultReceiver extends ResultReceiver {
    final NabBaseSplashActivity activity;
    LogOutResultReceiver(NabBaseSplashActivity activity, Handler handler){
        // Passing null gives no Handler, so results are delivered on whichever thread sends them.
        super(null);
        this.activity = activity;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
    }
}
