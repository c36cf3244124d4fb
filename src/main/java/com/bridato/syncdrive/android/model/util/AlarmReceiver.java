/*
 * Handles an alarm broadcast in one of three ways. An intent carrying the notification bundle only
 * cancels the notification whose id the bundle holds. Otherwise the alarm is ignored when the
 * number-verification feature is on and NAB authentication has not finished. When the feature is
 * off or NAB authentication is done, a signed-in user triggers, in priority order, a
 * mobile-number-change notice, a mandatory-update message with the stored update URL, or a backup.
 */
package com.bridato.syncdrive.android.model.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.application.InjectedBroadcastReceiver;
import com.bridato.syncdrive.android.model.application.SyncListener;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;

import javax.inject.Inject;

public class AlarmReceiver extends InjectedBroadcastReceiver {
    @Inject
    SyncUtils mSyncUtils;
    @Inject
    Log mLog;
    @Inject
    SyncListener mSynclistener;
    @Inject
    PreferenceManager mPreferenceManager;
    @Inject
    AuthenticationStorage mAuthenticationStorage;
    @Inject
    NabUtil mNabUtil;
    @Inject
    UpdateCheckUtil mUpdateCheckUtil;
    @Inject
    SyncListener mSyncListener;

    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        mLog.debug("AlarmReceiver", "onReceive - Alarm event received");
        Bundle bundle = intent.getBundleExtra("gcm_vz_select_notification_extra");
        // A present bundle short-circuits everything else, so a notification-cancel alarm never
        // starts a backup.
        if (bundle != null) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager
                    .cancel(bundle.getInt("gcm_vz_select_notification_extra_notification_key"));
        } else if (context.getResources().getBoolean(R.bool.screen_mobile_number_verification_enabled)
                && !mPreferenceManager.isNabAuthenticated()) {
            // if nab auth is not finished yet, we should ignore other backup try.
            mLog.warning("AlarmReceiver", "nab auth not finished yet, ignore");
        } else {
            boolean dataConEnabled = mPreferenceManager.isUserLoggedIn();
            // Proceeding needs either the stored logged-in preference or all three of auth
            // enabled, the verification feature on and NAB authenticated. Example: with the
            // logged-in preference false but auth enabled, the feature on and NAB authenticated,
            // the alarm still continues.
            boolean userLoggedIn = mAuthenticationStorage.isAuthEnabled()
                    && context.getResources()
                    .getBoolean(R.bool.screen_mobile_number_verification_enabled)
                    && mPreferenceManager.isNabAuthenticated();
            if (dataConEnabled || userLoggedIn) {
                // only contine when user logged in, otherwise, ignore it.
                if (mNabUtil.isMDNChangeDetected()) {
                    mLog.debug("AlarmReceiver", "Mobile number change detected!");
                    mSyncListener.onProgressChanged(15);
                }
                else if(mUpdateCheckUtil.checkMandatoryUpdate(context,
                        4)) {
                    SharedPreferences settings = context.getSharedPreferences(
                            "ch_prefs", Context.MODE_PRIVATE);
                    // A missing stored URL yields an empty string, not null, for the listener.
                    String url = settings.getString("failure.updUrl", "");
                    mSynclistener.onStatusMessage(url);
                }
                else {
                    mLog.debug("AlarmReceiver", "user is logged in, try to do a backup");
                    mSyncUtils.startBackup(context, 4);
                }
            } else {
                mLog.warning("AlarmReceiver", "user is not login, just ignore");
            }
        }
    }

}
