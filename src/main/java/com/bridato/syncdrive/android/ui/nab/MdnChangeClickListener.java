package com.bridato.syncdrive.android.ui.nab;

import android.content.DialogInterface;

class MdnChangeClickListener implements DialogInterface.OnClickListener {
    final WifiLogin activity;

    MdnChangeClickListener(WifiLogin activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.signInButton.setEnabled(false);
        activity.showProgressDialog(activity.getString(2131297124));
        activity.resetApp();
    }
}
