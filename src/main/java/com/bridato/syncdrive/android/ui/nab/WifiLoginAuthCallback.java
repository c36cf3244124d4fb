/*
 * Response handler that WifiLogin installs when launched with use_def_res_handler. On success it
 * reads lcid and sl_token from ch_prefs, and if both are present it runs a config download whose
 * result returns through SncDownloadCallback. Missing values or a failure report that
 * authentication failed.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.atp.NabAtpHelper;
import com.bridato.syncdrive.android.model.nab.IAuthInterface;
import com.bridato.syncdrive.android.model.nab.Util.SncConfigTask;

class WifiLoginAuthCallback implements IAuthInterface {
    final WifiLogin activity;

    WifiLoginAuthCallback(WifiLogin activity) {
        this.activity = activity;
    }

    @Override
    public void success() {
        // Only a NabAtpHelper leads to any follow-up here; with any other helper, success has no
        // effect.
        if (activity.mAtpHelper instanceof NabAtpHelper) {
            SharedPreferences sharedPreferences =
                    activity.getSharedPreferences("ch_prefs",
                                                  Context.MODE_PRIVATE);
            String lcid = sharedPreferences.getString("lcid", null);
            String token = sharedPreferences.getString("sl_token", null);
            // Both values must be non-empty; TextUtils.isEmpty treats null and an empty string the
            // same way.
            if (!TextUtils.isEmpty(lcid) && !TextUtils.isEmpty(token)) {
                new SncConfigTask(activity.mLog, activity.mAtpHelper, activity.getApplicationContext(), new SncDownloadCallback(this)).execute();
            } else {
                activity.mAuthenticationListener.onAuthenticationFailed();
            }
        }
    }

    @Override
    public void failure(int errorCode) {
        activity.mAuthenticationListener.onAuthenticationFailed();
    }
}
