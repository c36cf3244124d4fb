package com.bridato.syncdrive.android.ui.nab;

import android.content.DialogInterface;

class ResetAppClickListener implements DialogInterface.OnClickListener {
    final WifiLoginFailureRunnable parentRunnable;

    ResetAppClickListener(WifiLoginFailureRunnable parentRunnable) {
        this.parentRunnable = parentRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parentRunnable.callback.activity.showProgressDialog(parentRunnable.callback.activity.getString(2131297124));
        parentRunnable.callback.activity.resetApp();
    }
}
