/*
 * Cancel handler that WifiLogin.showAlertDialog attaches to its warning dialog; cancelling the
 * dialog dismisses it and also closes the whole sign-in activity.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final WifiLogin activity;

    DialogCancelListener(WifiLogin activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        activity.finish();
    }
}
