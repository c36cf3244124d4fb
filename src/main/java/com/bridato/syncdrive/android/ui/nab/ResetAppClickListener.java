package com.bridato.syncdrive.android.ui.nab;

import android.content.DialogInterface;

/**
 * Positive button of the reset-status dialog: starts the app reset. From the Wi-Fi login's
 * MDN-changed dialog, a progress dialog is shown while the reset runs.
 */
class ResetAppClickListener implements DialogInterface.OnClickListener {
    final NabBaseSplashActivity activity;
    final WifiLoginFailureRunnable parentRunnable;
    ResetAppClickListener(NabBaseSplashActivity activity){
        this.activity = activity;
        this.parentRunnable = null;
    }

    ResetAppClickListener(WifiLoginFailureRunnable parentRunnable) {
        this.activity = null;
        this.parentRunnable = parentRunnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (parentRunnable != null) {
            parentRunnable.callback.activity.showProgressDialog(parentRunnable.callback.activity.getString(2131297124));
            parentRunnable.callback.activity.resetApp();
        } else {
            activity.resetApp();
        }
    }
}
