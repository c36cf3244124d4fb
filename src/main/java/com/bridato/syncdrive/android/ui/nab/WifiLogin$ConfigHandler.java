package com.bridato.syncdrive.android.ui.nab;

import android.os.Handler;
import android.os.Message;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;

import java.lang.ref.WeakReference;

/**
 * Receives the result of the global config download started from the Wi-Fi login: message 0 sets
 * up the features of the new config, message 1 ends the wait and shows the network error.
 */
class WifiLogin$ConfigHandler extends Handler {
    final WifiLogin outer;
    private final WeakReference<WifiLogin> activityRef;

    WifiLogin$ConfigHandler(WifiLogin outer, WifiLogin activity) {
        this.outer = outer;
        this.activityRef = new WeakReference<WifiLogin>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        WifiLogin activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        switch (msg.what) {
            case 0: // global config loaded
                activity.mNabUtil.settingUpVobsFeature();
                break;
            case 1: // download failed
                activity.dismissProgressDialog();
                activity.errorDisplayer = activity.mErrorDisplayFactory.newErrorDisplayer(activity);
                activity.errorDisplayer.showErrorDialog(new NabException(5));
                if (activity.signInButton != null) {
                    activity.signInButton.setEnabled(true);
                }
                break;
            default:
                break;
        }
    }
}
