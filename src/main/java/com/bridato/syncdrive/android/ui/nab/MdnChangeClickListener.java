/*
 * OK handler for the number-changed warning raised by WifiLogin.handleMdnChange. It disables the
 * sign-in button and shows a progress dialog before calling resetApp, so the user cannot submit
 * again while the reset runs.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.DialogInterface;
import com.bridato.syncdrive.android.ui.R;

class MdnChangeClickListener implements DialogInterface.OnClickListener {
    final WifiLogin activity;

    MdnChangeClickListener(WifiLogin activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.signInButton.setEnabled(false);
        activity.showProgressDialog(activity.getString(R.string.progress_please_wait));
        activity.resetApp();
    }
}
