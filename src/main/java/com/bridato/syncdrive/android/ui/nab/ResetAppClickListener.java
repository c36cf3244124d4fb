package com.bridato.syncdrive.android.ui.nab;

import android.content.DialogInterface;
import com.bridato.syncdrive.android.ui.R;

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
            parentRunnable.callback.activity.showProgressDialog(parentRunnable.callback.activity.getString(R.string.progress_please_wait));
            parentRunnable.callback.activity.resetApp();
        } else {
            activity.resetApp();
        }
    }
}
