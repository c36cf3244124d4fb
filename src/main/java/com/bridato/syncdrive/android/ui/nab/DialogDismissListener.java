/*
 * Second-button listener for WifiLogin.showAuthenticationDialog that only dismisses the dialog and
 * leaves the activity and its state untouched.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final WifiLogin activity;

    DialogDismissListener(WifiLogin activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
