/*
 * Ends the splash activity when its alert dialog is cancelled: the dialog is dismissed, then the
 * activity is finished.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.DialogInterface;

class  ExitCancelListener implements DialogInterface.OnCancelListener{
    final NabBaseSplashActivity activity;
    ExitCancelListener(NabBaseSplashActivity activity){
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        activity.finish();
    }
}
