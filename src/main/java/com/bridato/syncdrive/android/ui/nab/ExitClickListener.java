/*
 * Button handler that finishes the splash activity. On older platform releases it first sends a
 * local broadcast with the send-finish action through LocalBroadcastManager.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

class ExitClickListener implements DialogInterface.OnClickListener{
    final NabBaseSplashActivity activity;
    ExitClickListener(NabBaseSplashActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The broadcast only goes out when SDK_INT is at most HONEYCOMB (API 11); on newer
        // releases only finish() runs.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            Intent intent = new Intent();
            intent.setAction("com.vcast.mediamanager.SendFinishAction");
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
        }
        activity.finish();
    }
}
