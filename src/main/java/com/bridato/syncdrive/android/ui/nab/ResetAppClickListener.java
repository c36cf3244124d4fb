package com.bridato.syncdrive.android.ui.nab;

import android.content.DialogInterface;

/**
 * Positive button of the reset-status dialog: starts the app reset.
 */
class ResetAppClickListener implements DialogInterface.OnClickListener {
    final NabBaseSplashActivity activity;
    ResetAppClickListener(NabBaseSplashActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.resetApp();
    }
}
