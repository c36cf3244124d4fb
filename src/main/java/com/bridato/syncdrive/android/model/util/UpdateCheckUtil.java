package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UpdateCheckUtil {

    private final static String TAG = UpdateCheckUtil.class.getSimpleName();

    @Inject
    Log  mLog;
    @Inject
    PackageNameHelper mPackageNameHelper;

    @Inject
    public UpdateCheckUtil() {
    }

    /**
     * To check for mandatory upgrade flag
     */
    public final boolean checkMandatoryUpdate(Context c, int winId) {
        SharedPreferences pref = c.getSharedPreferences("ch_prefs",
                Context.MODE_PRIVATE);
        boolean mandatoryUpdate = pref.getBoolean("mandatory_update", false);
        // check the older pref value for app version code
        int availableVersion = mPackageNameHelper.getVersionCode();
        int prefVersion = pref.getInt("app_version_code_old", -1);
        // The first call stores the current version code. In that call prefVersion is still -1, so
        // a mandatory flag is ignored and then cleared in the else branch.
        if (prefVersion == -1) {
            // the stored version code has not been set yet, so the update
            // is only considered on a later check with a matching version code
            pref.edit().putInt("app_version_code_old", availableVersion).commit();
        }
        // The flag counts only when the stored version code equals the running app's code. After
        // an app version change, the flag is dropped below.
        if (mandatoryUpdate && availableVersion == prefVersion) {
            mLog.debug(TAG,
                    "Mandatory Upgrade available, proceed to AppUpdateActivity");
            // It still returns true for winId 4. Only the activity launch is skipped.
            if (winId != 4) { // window id 4 launches nothing
                Intent i = new Intent("com.vcast.mediamanager.updateScreen");
                // NEW_TASK is needed because the Context may not be an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("mandatory_update", true);
                c.startActivity(i);
            }
            return true;
        } else {
            if (availableVersion != prefVersion) {
                pref.edit().remove("mandatory_update").remove("app_version_code")
                        .putInt("app_version_code_old", availableVersion)
                        .commit();
            }
            mLog.debug(TAG, "Mandatory Upgrade not available");
        }
        return false;
    }
}
