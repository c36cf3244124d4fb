/*
 * Handles the button of the MDN-changed dialog on the tablet splash screen. It cancels the
 * notification with id 6, starts the global-configuration download reporting to the activity's
 * handler, and opens the Wi-Fi login. It then clears the stored reset flag and phone number.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

class MdnChangedClickListener implements DialogInterface.OnClickListener{
    final NabTabletSplashActivity activity;

    MdnChangedClickListener(NabTabletSplashActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(6);

        activity.mAsyncTaskHandler.executeAsyncTask(
                activity.mDownloadGlobalConfigTaskFactory.newDownloadGlobalConfigTask(activity.mHandler), new Void[0]);

        activity.mActivityLauncher.launchWifiLogin(activity);

        // Removing MDN_CHANGED_RESET_APP keeps runThroughTheSignUpFlow() from showing this dialog
        // again on the next start.
        activity.mNabUiUtils.getNabPreferences().edit().remove("MDN_CHANGED_RESET_APP").commit();

        activity.mNabUiUtils.getNabPreferences().edit().remove("phoneNumber").commit();
    }
}
